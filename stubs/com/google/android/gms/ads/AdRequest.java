// Stand-in for Google's Mobile Ads SDK, which no registry here serves: an ad request, with nothing to set.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
