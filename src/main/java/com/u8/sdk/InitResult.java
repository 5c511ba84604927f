package com.u8.sdk;

public class InitResult {
    /**
     * Fixed when made; nothing changes it afterwards.
     */
    private boolean sdkExit;

    public InitResult(boolean sdkExit) {
        this.sdkExit = sdkExit;
    }

    /** True when the channel SDK owns the exit flow. */
    public boolean isSDKExit() {
        return sdkExit;
    }
}
