// Stand-in for the Unisound oral-evaluation SDK's error (see IOralEvalSDK).
package com.unisound.edu.oraleval.sdk.sep15;

public class SDKError {
    public final String message;

    public SDKError(String message) {
        this.message = message;
    }
}
