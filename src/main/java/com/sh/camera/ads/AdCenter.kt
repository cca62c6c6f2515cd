package com.sh.camera.ads

import android.app.Application

import com.google.android.gms.ads.MobileAds
import com.sh.camera.utils.Commons

/**
 * The base of the ad loaders. Results of AdMob are reported with bannerType, those of Facebook
 * with interstitialType.
 */
open class AdCenter {
    companion object {
        const val bannerType = 1
        const val interstitialType = 2

        fun init(app: Application) {
            if (isAdsEnabled()) {
                MobileAds.initialize(app)
            }
        }

        /** The pro edition shows no ads. */
        fun isAdsEnabled() = !Commons.isProApp()

        fun getTag() = "AdCenter"

        fun getBannerType() = bannerType

        fun getInterstitialType() = interstitialType
    }
}
