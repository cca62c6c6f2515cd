// Stand-in for the Facebook Audience Network SDK (not served here): the callbacks of a native ad load.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
