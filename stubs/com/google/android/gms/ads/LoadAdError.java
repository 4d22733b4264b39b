// Stand-in for the mobile ads service (not served from any registry here): no ad is ever
// fetched or shown. It only lets the app's ad code run.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
