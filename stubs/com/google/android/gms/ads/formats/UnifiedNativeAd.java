// Stand-in for Google Mobile Ads (AdMob, not served here): a loaded native ad with the members its
// callers use. Offline none loads; a test may subclass it to give one.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public abstract class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public interface Image {
        Drawable getDrawable();
    }

    /** Destroys the ad. */
    public abstract void destroy();

    /** The advertiser. */
    public abstract String getAdvertiser();

    /** The body text. */
    public abstract String getBody();

    /** The call to action. */
    public abstract String getCallToAction();

    /** The headline. */
    public abstract String getHeadline();

    /** The price. */
    public abstract String getPrice();

    /** The store. */
    public abstract String getStore();

    /** Records that the ad is shown. */
    public abstract void l();

    public abstract Image getIcon();

    public abstract Double getStarRating();

    public abstract MediaContent getMediaContent();
}
