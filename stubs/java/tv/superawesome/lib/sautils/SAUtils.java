// Stand-in for the SuperAwesome SDK: utilities.
package tv.superawesome.lib.sautils;

import java.util.Random;

public class SAUtils {
    private static final Random random = new Random();

    public static int randomNumberBetween(int min, int max) { return min + random.nextInt(max - min + 1); }
}
