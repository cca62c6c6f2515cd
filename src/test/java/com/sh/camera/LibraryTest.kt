/*
 * Robolectric tests of image, shortcut, inset, binder and native ad helpers. The image tests cover
 * ImageUtils turning points by EXIF orientation, loading JPEGs upright, and cropping bitmaps to
 * circles. The shortcut and inset tests cover ShortcutUtils pinning shortcuts and opening the
 * app's details screen, and CameraActivity padding its fragment container by a display cutout. The
 * ad tests hand NativeAdCenter subclasses of NativeAd and UnifiedNativeAd that return fixed assets
 * and record release calls. Each ad test renders twice into one view, so the second render must
 * release the first ad and hide the views its missing assets leave empty.
 */
package com.sh.camera

import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Insets
import android.graphics.drawable.ColorDrawable
import android.os.Binder
import android.os.Parcel
import android.provider.Settings
import android.view.DisplayCutout
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.exifinterface.media.ExifInterface

import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.internal.base.zaa
import com.sh.camera.activity.CameraActivity
import com.sh.camera.ads.NativeAdCenter
import com.sh.camera.utils.ImageUtils
import com.sh.camera.utils.ShortcutUtils
import com.silence.hidden.camera.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * NATIVE graphics mode makes Robolectric really draw, encode and decode bitmaps, so the JPEG round
 * trip and the getPixel checks see actual pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryTest {

    @Test
    fun orientationMatricesFlipAndTurn() {
        // Where each orientation tag must send the point (1, 2): 2 mirrors x, 3 turns half way, 4
        // mirrors y, 5 and 7 swap the axes, 6 turns a quarter to (-2, 1) and 8 turns back to (2,
        // -1).
        val expected = mapOf(
            1 to listOf(1f, 2f), 2 to listOf(-1f, 2f), 3 to listOf(-1f, -2f), 4 to listOf(1f, -2f),
            5 to listOf(2f, 1f), 6 to listOf(-2f, 1f), 7 to listOf(-2f, -1f), 8 to listOf(2f, -1f)
        )
        for ((orientation, point) in expected) {
            // A fresh array each pass, because mapPoints overwrites it in place.
            val mapped = floatArrayOf(1f, 2f)
            ImageUtils.toOrientationMatrix(orientation).mapPoints(mapped)
            // Rounding lets a near-integer result of a rotation's sine and cosine still compare
            // equal.
            assertEquals("orientation $orientation", point, mapped.map { Math.round(it).toFloat() })
        }
    }

    @Test
    fun loadsBitmapsTurnedByTheirExifOrientation() {
        // A file that does not exist must give null, not throw.
        assertNull(ImageUtils.loadOrientedBitmap(File(app().filesDir, "missing.jpg")))
        val file = File(app().filesDir, "tagged.jpg")
        file.writeBytes(jpegBytes(40, 20))
        val exif = ExifInterface(file.path)
        // saveAttributes writes the tag into the file, so each load below decodes the file as it
        // now stands on disk.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
        exif.saveAttributes()
        // The normal tag keeps the 40 by 20 image as it is; after the quarter-turn tag it must
        // come back 20 wide and 40 high.
        assertEquals(40, ImageUtils.loadOrientedBitmap(file)!!.width)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
        exif.saveAttributes()
        val turned = ImageUtils.loadOrientedBitmap(file)!!
        assertEquals(20, turned.width)
        assertEquals(40, turned.height)
    }

    @Test
    fun cropsToACircleInASquare() {
        val source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        source.eraseColor(Color.RED)
        val circle = ImageUtils.cropToCircle(source, 100)
        assertEquals(100, circle.width)
        assertEquals(100, circle.height)
        // A corner and a pixel near the top of the centre column must be fully transparent, while
        // the centre keeps the source's opaque red.
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)))
        assertEquals(0, Color.alpha(circle.getPixel(50, 4)))
        assertEquals(Color.RED, circle.getPixel(50, 50))
    }

    @Test
    fun pinsShortcutsAndOpensAppSettings() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val intent = Intent("com.svr.video.shortcut")
        // One label is passed, yet it must appear as both the id and the short label of the single
        // pinned shortcut.
        ShortcutUtils.pinShortcut(activity, "Night", intent, R.mipmap.ic_launcher_video)
        val shortcut = activity.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("Night", shortcut.id)
        assertEquals("Night", shortcut.shortLabel)
        assertEquals("com.svr.video.shortcut", shortcut.intent!!.action)

        ShortcutUtils.openAppSettings(activity)
        // startedIntents lists newest first, so first() is the screen openAppSettings just
        // started.
        val settings = startedIntents().first()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.silence.hidden.camera", settings.dataString)
    }

    @Test
    fun cameraScreenIsPaddedByTheCutout() {
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val container = activity.findViewById<View>(R.id.fragment_container)!!
        val cutout = DisplayCutout(Insets.of(10, 20, 30, 40), null, null, null, null)
        // The container's own inset handling must turn the safe insets 10, 20, 30, 40 into its
        // left, top, right and bottom padding.
        container.dispatchApplyWindowInsets(WindowInsets.Builder().setDisplayCutout(cutout).build())
        assertEquals(listOf(10, 20, 30, 40), listOf(container.paddingLeft, container.paddingTop, container.paddingRight, container.paddingBottom))
    }

    /**
     * The test below fixes what each call must send; the "proxy" descriptor is what onTransact
     * enforces.
     */
    private class Proxy(binder: Binder) : zaa(binder, "proxy") {
        fun call(code: Int) = a(code, d())
        fun send(code: Int) = b(code, d())
        fun oneWay(code: Int) = c(code, d())
    }

    @Test
    fun binderProxyTransactsWithTheCodesItIsGiven() {
        val calls = mutableListOf<Pair<Int, Int>>()
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // The transaction fails unless the data carries the interface token "proxy".
                data.enforceInterface("proxy")
                calls.add(code to flags)
                // reply may be null, so it is written only when given; it holds code times ten,
                // hence 70 for call(7).
                reply?.writeNoException()
                reply?.writeInt(code * 10)
                return true
            }
        }
        val proxy = Proxy(binder)
        assertEquals(binder, proxy.asBinder())
        assertEquals(70, proxy.call(7).readInt())
        proxy.send(8)
        proxy.oneWay(9)
        // Only the third call may carry FLAG_ONEWAY; the first two transact with no flags.
        assertEquals(listOf(7 to 0, 8 to 0, 9 to Binder.FLAG_ONEWAY), calls)
    }

    /**
     * A null cta makes hasCallToAction false; unregistered records that the renderer released this
     * ad.
     */
    private class FbAd(private val cta: String?) : NativeAd(app(), "test") {
        var unregistered = false
        override fun getAdSocialContext() = "social"
        override fun getAdCallToAction() = cta
        override fun getAdvertiserName() = "advertiser"
        override fun getAdBodyText() = "body"
        override fun unregisterView() {
            unregistered = true
        }
    }

    @Test
    fun rendersFacebookNativeAds() {
        val center = NativeAdCenter()
        val layout = LayoutInflater.from(app()).inflate(R.layout.fb_natvie_ad_layout, null) as NativeAdLayout
        val choices = layout.findViewById<LinearLayout>(R.id.ad_choices_container)
        val first = FbAd("Install")
        // The title shows the advertiser name, and the sponsored label is the app's own string.
        center.renderFbNativeAd(first, layout, choices)
        assertEquals("advertiser", layout.findViewById<TextView>(R.id.native_ad_title).text)
        assertEquals("body", layout.findViewById<TextView>(R.id.native_ad_body).text)
        assertEquals("Install", layout.findViewById<Button>(R.id.native_ad_call_to_action).text)
        assertEquals(app().getString(R.string.sponsored), layout.findViewById<TextView>(R.id.native_ad_sponsored_label).text)

        // A second render must unregister the first ad, leave one ad choices view rather than one
        // per render, and make the missing call to action INVISIBLE.
        center.renderFbNativeAd(FbAd(null), layout, choices)
        assertTrue(first.unregistered)
        assertEquals(1, choices.childCount)
        assertEquals(View.INVISIBLE, layout.findViewById<Button>(R.id.native_ad_call_to_action).visibility)
    }

    /**
     * destroyed and shown record calls to destroy and to l; no price is ever given.
     */
    private class AdmobAd(private val body: String?, private val iconShown: Boolean) : UnifiedNativeAd() {
        var destroyed = false
        var shown = false
        override fun destroy() {
            destroyed = true
        }
        override fun getAdvertiser() = "advertiser"
        override fun getBody() = body
        override fun getCallToAction() = "Open"
        override fun getHeadline() = "headline"
        override fun getPrice(): String? = null
        override fun getStore() = "store"
        override fun l() {
            shown = true
        }
        override fun getIcon() = if (iconShown) Image { ColorDrawable(Color.BLUE) } else null
        override fun getStarRating() = 4.0
        override fun getMediaContent() = object : MediaContent {}
    }

    @Test
    fun rendersAdmobNativeAds() {
        val center = NativeAdCenter()
        val view = LayoutInflater.from(app()).inflate(R.layout.admob_ad_unified, null) as UnifiedNativeAdView
        val first = AdmobAd("body", true)
        // The price view must be hidden since getPrice is null, the 4.0 rating copied as 4f, and l
        // called on the ad.
        center.renderAdmobNativeAd(first, view)
        assertEquals("headline", (view.headlineView as TextView).text)
        assertEquals("body", (view.bodyView as TextView).text)
        assertEquals(View.VISIBLE, view.iconView.visibility)
        assertEquals(View.INVISIBLE, view.priceView.visibility)
        assertEquals(4f, (view.starRatingView as android.widget.RatingBar).rating)
        assertTrue(first.shown)

        // A missing body becomes INVISIBLE and keeps its space, while a missing icon becomes GONE.
        center.renderAdmobNativeAd(AdmobAd(null, false), view)
        assertTrue(first.destroyed)
        assertEquals(View.INVISIBLE, view.bodyView.visibility)
        assertEquals(View.GONE, view.iconView.visibility)
    }
}
