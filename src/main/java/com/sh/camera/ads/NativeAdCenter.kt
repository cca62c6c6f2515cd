/*
 * Loads one native ad, trying the Facebook network first and falling back to AdMob, then fills a
 * caller-supplied layout with a loaded ad. loadFbNativeAdOrFallback starts a Facebook request
 * through loadFbNativeAd. If that request fails, it calls loadAdmobNativeAd, which wraps
 * loadAdmobNativeAds. Each outcome is forwarded to the NatvieAdInterface stored by setAdInterface,
 * which is read only when the result arrives. The render methods keep the last ad they displayed
 * so it can be released before a new one replaces it.
 */
package com.sh.camera.ads

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.sh.camera.utils.Commons
import com.sh.camera.utils.Logger
import com.silence.hidden.camera.R

import java.util.ArrayList

class NativeAdCenter : AdCenter() {
    /**
     * Set only by renderFbNativeAd, not by loading; it stays null until the first render and is
     * used to unregister the old ad's views.
     */
    private var fbNativeAd: NativeAd? = null
    /**
     * Set only by renderAdmobNativeAd; the stored ad is destroyed when the next one is rendered.
     */
    private var admobNativeAd: UnifiedNativeAd? = null
    /**
     * Final receiver for both load paths. If it is null when a result arrives, that result is
     * dropped silently.
     */
    private var adInterface: NatvieAdInterface? = null
    private var fbPlacementId = "FB_PLACEMENT_ID_A"
    private var admobAdUnitId = "ADMOB_AD_UNIT_ID_A"

    /**
     * Picks the ID pair once per instance. The A pair is used when Commons.isTestMode() is true
     * and the B pair otherwise, so the field initializers above are always overwritten.
     */
    init {
        if (Commons.isTestMode()) {
            fbPlacementId = "FB_PLACEMENT_ID_A"
            admobAdUnitId = "ADMOB_AD_UNIT_ID_A"
        } else {
            fbPlacementId = "FB_PLACEMENT_ID_B"
            admobAdUnitId = "ADMOB_AD_UNIT_ID_B"
        }
    }

    /**
     * In every call made here, onAdLoaded gets exactly one non-null ad: the Facebook path passes
     * (null, nativeAd) and the AdMob path passes (admobNativeAd, null).
     */
    interface NatvieAdInterface {
        fun onAdLoaded(adType: Int, admobNativeAd: UnifiedNativeAd?, fbNativeAd: NativeAd?)
        fun onAdFailed(adType: Int, errorCode: Int)
    }

    fun setAdInterface(adInterface: NatvieAdInterface?) {
        this.adInterface = adInterface
    }

    fun getAdInterface(): NatvieAdInterface? {
        return this.adInterface
    }

    fun loadFbNativeAdOrFallback(context: Context) {
        // When ads are disabled, this returns with no request and no callback, so the listener
        // never hears anything.
        if (!AdCenter.isAdsEnabled()) {
            return
        }
        loadFbNativeAd(context, object : NatvieAdInterface {
            override fun onAdLoaded(
                adType: Int,
                admobNativeAd: UnifiedNativeAd?,
                fbNativeAd: NativeAd?
            ) {
                // getAdInterface() is called at delivery time, so a listener set after the request
                // started still receives the ad.
                getAdInterface()?.onAdLoaded(adType, admobNativeAd, fbNativeAd)
            }

            override fun onAdFailed(adType: Int, errorCode: Int) {
                // The Facebook error code is not forwarded; the listener hears only the outcome of
                // the AdMob attempt.
                loadAdmobNativeAd(context)
            }
        })
    }

    /**
     * The enable check lives only in loadFbNativeAdOrFallback, so a direct call here requests an
     * ad regardless of AdCenter.isAdsEnabled().
     */
    fun loadAdmobNativeAd(context: Context) {
        loadAdmobNativeAds(context, object : NatvieAdInterface {
            override fun onAdLoaded(
                adType: Int,
                admobNativeAd: UnifiedNativeAd?,
                fbNativeAd: NativeAd?
            ) {
                getAdInterface()?.onAdLoaded(adType, admobNativeAd, fbNativeAd)
            }

            override fun onAdFailed(adType: Int, errorCode: Int) {
                // Passes AdMob's error code on, with adType taken from
                // AdCenter.getInterstitialType().
                getAdInterface()?.onAdFailed(AdCenter.getInterstitialType(), errorCode)
            }
        })
    }

    /**
     * adView must contain every native_ad_* id used below. nativeAdMedia is force-unwrapped, and
     * the other lookups are dereferenced directly, so a missing view throws.
     */
    fun renderFbNativeAd(
        nativeAd: NativeAd,
        adView: NativeAdLayout,
        adChoicesContainer: LinearLayout
    ) {
        if (fbNativeAd != null) {
            // Detaches the previous ad from its views before a new ad registers on the same
            // layout.
            fbNativeAd!!.unregisterView()
        }

        fbNativeAd = nativeAd
        val adOptionsView = AdOptionsView(adView.context, nativeAd, adView)
        // Clearing first means repeated renders leave exactly one AdOptionsView, at index 0.
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)

        // Create native UI using the ad metadata.
        val nativeAdIcon = adView.findViewById<MediaView>(R.id.native_ad_icon)
        val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
        val nativeAdBody = adView.findViewById<TextView>(R.id.native_ad_body)
        val sponsoredLabel = adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val nativeAdSocialContext = adView.findViewById<TextView>(R.id.native_ad_social_context)
        val nativeAdCallToAction = adView.findViewById<Button>(R.id.native_ad_call_to_action)
        val nativeAdMedia = adView.findViewById<MediaView>(R.id.native_ad_media)
        nativeAdSocialContext.text = nativeAd.adSocialContext
        nativeAdCallToAction.text = nativeAd.adCallToAction
        nativeAdCallToAction.visibility =
            if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdTitle.text = nativeAd.advertiserName
        nativeAdBody.text = nativeAd.adBodyText
        sponsoredLabel.setText(R.string.sponsored)

        // You can use the following to specify the clickable areas.
        val clickableViews: MutableList<View> =
            ArrayList<View>()
        // Only the icon, media and call-to-action button are clickable; the title, body and social
        // context are not.
        clickableViews.add(nativeAdIcon)
        clickableViews.add(nativeAdMedia!!)
        clickableViews.add(nativeAdCallToAction)
        // Binds the ad to adView for click and impression handling, giving the SDK the media and
        // icon views to fill.
        nativeAd.registerViewForInteraction(
            adView,
            nativeAdMedia,
            nativeAdIcon,
            clickableViews
        )
        // Tag important native ad views for troubleshooting
        NativeAdBase.NativeComponentTag.tagView(nativeAdIcon, NativeAdBase.NativeComponentTag.AD_ICON)
        NativeAdBase.NativeComponentTag.tagView(nativeAdTitle, NativeAdBase.NativeComponentTag.AD_TITLE)
        NativeAdBase.NativeComponentTag.tagView(nativeAdBody, NativeAdBase.NativeComponentTag.AD_BODY)
        NativeAdBase.NativeComponentTag.tagView(nativeAdSocialContext, NativeAdBase.NativeComponentTag.AD_SOCIAL_CONTEXT)
        NativeAdBase.NativeComponentTag.tagView(nativeAdCallToAction, NativeAdBase.NativeComponentTag.AD_CALL_TO_ACTION)
    }

    /**
     * Creates a new NativeAd on every call and hands it only to the given adInterface; nothing is
     * stored in a field here.
     */
    fun loadFbNativeAd(context: Context, adInterface: NatvieAdInterface?) {
        val nativeAd = NativeAd(
            context, fbPlacementId
        )
        nativeAd.setAdListener(object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad) {
                Logger.error(AdCenter.getTag(), "Native ad finished downloading all assets.")
            }

            override fun onError(ad: Ad, adError: AdError) {
                Logger.error(AdCenter.getTag(), "Native ad failed to load: " + adError.errorMessage)
                // Reports failure with adType from AdCenter.getInterstitialType() and the SDK's
                // error code.
                adInterface?.onAdFailed(AdCenter.getInterstitialType(), adError.errorCode)
            }

            override fun onAdLoaded(ad: Ad) {
                // Ignores load callbacks for any ad object other than the one created in this
                // call.
                if (nativeAd !== ad) {
                    return
                }
                // Delivers before logging; the ad goes in the third argument, matching the
                // NatvieAdInterface contract.
                adInterface?.onAdLoaded(AdCenter.getInterstitialType(), null, nativeAd)

                // Native ad is loaded and ready to be displayed
                Logger.debug(AdCenter.getTag(), "Native ad is loaded and ready to be displayed!")
            }

            override fun onAdClicked(ad: Ad) {
                // Native ad clicked
                Logger.debug(AdCenter.getTag(), "Native ad clicked!")
            }

            override fun onLoggingImpression(ad: Ad) {
                // Native ad impression
                Logger.debug(AdCenter.getTag(), "Native ad impression logged!")
            }
        })

        // Request an ad
        nativeAd.loadAd()
    }

    /**
     * Requests one unified native ad from admobAdUnitId, with its video set to start muted.
     * Success and failure are both reported with adType from AdCenter.getBannerType().
     */
    fun loadAdmobNativeAds(context: Context, adInterface: NatvieAdInterface?) {
        val builder: AdLoader.Builder = AdLoader.Builder(context, admobAdUnitId)
        builder.forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener { admobNativeAd ->
            // OnUnifiedNativeAdLoadedListener implementation.
            adInterface?.onAdLoaded(AdCenter.getBannerType(), admobNativeAd, null)
        })
        val videoOptions: VideoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()
        val adOptions: NativeAdOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()
        builder.withNativeAdOptions(adOptions)
        val adLoader: AdLoader =
            builder.withAdListener(object : AdListener() {
                // Uses the integer-code form of the failure callback, and the code is passed
                // through unchanged.
                override fun onAdFailedToLoad(errorCode: Int) {
                    adInterface?.onAdFailed(AdCenter.getBannerType(), errorCode)
                }
            }).build()
        adLoader.loadAd(AdRequest.Builder().build())
    }
    /**
     * Registers each asset view with adView, fills it from nativeAd, and then attaches the ad. The
     * layout ids used must exist with the cast types, or the casts below throw.
     */
    fun renderAdmobNativeAd(nativeAd:UnifiedNativeAd, adView: UnifiedNativeAdView) {
        // The previously rendered ad is destroyed before it is replaced.
        admobNativeAd?.destroy()
        admobNativeAd=nativeAd

        // The ad_media view must be AdMob's MediaView, because the cast below would fail on any
        // other view type.
        adView.setMediaView(adView.findViewById<View>(R.id.ad_media) as com.google.android.gms.ads.formats.MediaView?)

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById<View>(R.id.ad_headline))
        adView.setBodyView(adView.findViewById<View>(R.id.ad_body))
        adView.setCallToActionView(adView.findViewById<View>(R.id.ad_call_to_action))
        adView.setIconView(adView.findViewById<View>(R.id.ad_app_icon))
        adView.setPriceView(adView.findViewById<View>(R.id.ad_price))
        adView.setStarRatingView(adView.findViewById<View>(R.id.ad_stars))
        adView.setStoreView(adView.findViewById<View>(R.id.ad_store))
        adView.setAdvertiserView(adView.findViewById<View>(R.id.ad_advertiser))

        (adView.headlineView as TextView).setText(nativeAd.headline)
        adView.mediaView.setMediaContent(nativeAd.mediaContent)

        // Optional assets are hidden when missing.
        if (nativeAd.body == null) {
            adView.bodyView.setVisibility(View.INVISIBLE)
        } else {
            adView.bodyView.setVisibility(View.VISIBLE);
            (adView.bodyView as TextView).setText(nativeAd.body)
        }
        if (nativeAd.callToAction == null) {
            adView.callToActionView.setVisibility(View.INVISIBLE)
        } else {
            adView.callToActionView.setVisibility(View.VISIBLE);
            (adView.callToActionView as Button).setText(nativeAd.callToAction)
        }
        if (nativeAd.icon == null) {
            // The icon alone uses GONE, so its space collapses when the ad has no icon.
            adView.iconView.setVisibility(View.GONE)
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon.drawable
            )
            adView.iconView.setVisibility(View.VISIBLE)
        }
        if (nativeAd.price == null) {
            adView.priceView.setVisibility(View.INVISIBLE)
        } else {
            adView.priceView.setVisibility(View.VISIBLE)
            (adView.priceView as TextView).setText(nativeAd.price)
        }
        if (nativeAd.store == null) {
            adView.storeView.setVisibility(View.INVISIBLE)
        } else {
            adView.storeView.setVisibility(View.VISIBLE)
            (adView.storeView as TextView).setText(nativeAd.store)
        }
        if (nativeAd.starRating == null) {
            adView.starRatingView.setVisibility(View.INVISIBLE)
        } else {
            (adView.starRatingView as RatingBar).setRating(nativeAd.starRating!!.toFloat())
            adView.starRatingView.setVisibility(View.VISIBLE)
        }
        if (nativeAd.advertiser == null) {
            adView.advertiserView.setVisibility(View.INVISIBLE)
        } else {
            (adView.advertiserView as TextView).setText(nativeAd.advertiser)
            adView.advertiserView.setVisibility(View.VISIBLE)
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd)

        nativeAd.l()
    }
}
