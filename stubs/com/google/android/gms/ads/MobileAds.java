// Stand-in for Google Mobile Ads (AdMob, not served here): the SDK's start. Offline, there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
