// Stand-in for the mobile ads service (not served from any registry here): no ad is ever
// fetched or shown. It only lets the app's ad code run.
package com.google.android.gms.ads;

/** What a failed ad load hands its listener; the app only passes it on. */
public class LoadAdError {
}
