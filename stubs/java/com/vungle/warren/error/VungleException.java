// Stand-in for the Vungle SDK's error, carrying its code (1 = no fill).
package com.vungle.warren.error;

public class VungleException extends Exception {
    private final int exceptionCode;

    public VungleException(int code, String message) {
        super(message);
        exceptionCode = code;
    }

    public int getExceptionCode() { return exceptionCode; }
}
