/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest, which no registry here serves. It holds
 * nothing: the stand-in ads make no network request.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
