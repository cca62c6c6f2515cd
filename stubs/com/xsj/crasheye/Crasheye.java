// Stand-in for the Crasheye crash reporting service (not served here): offline, nothing is reported.
package com.xsj.crasheye;

import android.content.Context;

public class Crasheye {
    public static void init(Context context, String appKey) {
    }
}
