// Stand-in for the Vungle SDK's API client: only the wrapper framework names.
package com.vungle.warren;

public class VungleApiClient {
    public enum WrapperFramework { vunglehbs }
}
