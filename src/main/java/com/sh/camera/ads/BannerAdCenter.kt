package com.sh.camera.ads

import android.content.Context

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.sh.camera.utils.Commons
import com.sh.camera.utils.Logger

/**
 * Loads a banner: Facebook first, then AdMob after a Facebook error, as NativeAdCenter falls
 * back. Only the AdMob failure reaches the listener.
 */
class BannerAdCenter : AdCenter() {
    private var listener: BannerAdInterface? = null
    private val fbPlacementId = if (Commons.isTestMode()) "FB_BANNER_ID_A" else "FB_BANNER_ID_B"
    private val admobAdUnitId = if (Commons.isTestMode()) "ADMOB_BANNER_ID_A" else "ADMOB_BANNER_ID_B"

    interface BannerAdInterface {
        fun onAdLoaded(adType: Int, admobView: AdView?, facebookView: com.facebook.ads.AdView?)
        fun onAdFailed(adType: Int, errorCode: Int)
    }

    fun setListener(listener: BannerAdInterface?) {
        this.listener = listener
    }

    /** large is the banner size that the screen asks for; the offline stand-ins have one size. */
    fun loadFacebookBanner(context: Context, large: Boolean) {
        if (!isAdsEnabled()) {
            return
        }
        val fbView = com.facebook.ads.AdView(context, fbPlacementId)
        fbView.setAdListener(object : AdListener {
            override fun onError(ad: Ad, adError: AdError) {
                Logger.error(getTag(), "Banner failed to load: " + adError.errorMessage)
                loadAdmobBanner(context)
            }

            override fun onAdLoaded(ad: Ad) {
                listener?.onAdLoaded(interstitialType, null, fbView)
            }

            override fun onAdClicked(ad: Ad) {}

            override fun onLoggingImpression(ad: Ad) {}
        })
        fbView.loadAd()
    }

    fun loadAdmobBanner(context: Context) {
        val admobView = AdView(context)
        admobView.setAdUnitId(admobAdUnitId)
        admobView.setAdListener(object : com.google.android.gms.ads.AdListener() {
            override fun onAdLoaded() {
                listener?.onAdLoaded(bannerType, admobView, null)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                listener?.onAdFailed(bannerType, errorCode)
            }
        })
        admobView.loadAd(AdRequest.Builder().build())
    }
}
