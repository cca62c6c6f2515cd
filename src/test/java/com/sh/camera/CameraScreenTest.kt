package com.sh.camera

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.sh.camera.activity.CameraActivity
import com.sh.camera.activity.GalleryActivity
import com.sh.camera.activity.MainActivity
import com.sh.camera.core.Camera2Imp
import com.sh.camera.core.CameraUtils
import com.sh.camera.core.CompoundCamera
import com.sh.camera.core.ImageSaver
import com.sh.camera.fragments.CameraFragment
import com.silence.hidden.camera.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    private val activity by lazy {
        grantPermissions()
        Robolectric.buildActivity(CameraActivity::class.java).setup().get().also { idle() }
    }
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as CameraFragment
    private val camera2: Camera2Imp
        get() {
            val field = CameraFragment::class.java.getDeclaredField("camera")
            field.isAccessible = true
            return (field.get(fragment) as CompoundCamera).camera2
        }

    /** Taps a control after the screen's 500 ms guard against repeated taps. */
    private fun tap(id: Int) {
        Thread.sleep(510)
        activity.findViewById<View>(id)!!.performClick()
    }

    private fun visible(id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE

    private fun startRecording() {
        tap(R.id.video_switch)
        deviceRecording.set(camera2, true)
        tap(R.id.camera_video_button)
    }

    @Test
    fun mainScreenOpensTheCameraOnlyWithPermissionsAndNoRecording() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<View>(R.id.slience_open_btn)!!.performClick()
        assertTrue(startedIntents().none { it.component?.className == CameraActivity::class.java.name })
        grantPermissions()
        main.findViewById<View>(R.id.slience_open_btn)!!.performClick()
        assertEquals(CameraActivity::class.java.name, startedIntents().first().component!!.className)
    }

    @Test
    fun photoIsSavedAndBecomesTheThumbnail() {
        tap(R.id.camera_capture_button)
        // The device hands the JPEG of the capture to the file that Camera2Imp names.
        val file = CameraUtils.createFile(CameraUtils.getOutputDirectory(activity), "yyyy-MM-dd-HH-mm-ss-SSS", ".jpg")
        assertTrue(file.name.matches(Regex("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d{3}\\.jpg")))
        val image = JpegImage(jpegBytes(300, 200))
        ImageSaver(image, file).saveImage()
        assertTrue(image.closed)
        assertEquals(300, BitmapFactory.decodeFile(file.path).width)

        camera2.onCamera2ImageListener!!.onImageSaved(file)
        val thumbnail = activity.findViewById<ImageButton>(R.id.photo_view_button)!!
        idleUntil { thumbnail.foreground != null }
        assertEquals(128, (thumbnail.foreground as BitmapDrawable).bitmap.width)
    }

    @Test
    fun videoButtonRecordsAndStopsThenTheScreenReturnsToPhotoMode() {
        startRecording()
        assertTrue(visible(R.id.camera_video_control))
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertFalse(visible(R.id.videoing_icon))
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(visible(R.id.videoing_icon))

        tap(R.id.camera_video_button)
        camera2.onCamera2VideoListener!!.onVideoSaved(File(CameraUtils.getOutputDirectory(activity), "v.mp4"))
        assertTrue(visible(R.id.camera_photo_control))
        assertTrue(visible(R.id.videoing_icon))

        tap(R.id.video_switch)
        tap(R.id.camera_video_button)
        // Without a camera device the recording fails at once, and the screen resets.
        assertTrue(visible(R.id.camera_photo_control))
        assertFalse(visible(R.id.camera_video_control))
    }

    @Test
    fun switchesLens() {
        assertFalse(camera2.isFrontCamera)
        tap(R.id.camera_switch_button)
        assertTrue(camera2.isFrontCamera)
        tap(R.id.camera_switch_button)
        assertFalse(camera2.isFrontCamera)
    }

    @Test
    fun switchesModeButNotOutOfARecording() {
        tap(R.id.video_switch)
        assertTrue(visible(R.id.camera_video_control) && !visible(R.id.camera_photo_control))
        assertEquals(activity.getColor(R.color.color_selected), activity.findViewById<TextView>(R.id.video_switch)!!.currentTextColor)
        tap(R.id.photo_switch)
        assertTrue(visible(R.id.camera_photo_control))

        startRecording()
        tap(R.id.photo_switch)
        assertEquals(activity.getString(R.string.video_recording), ShadowToast.getTextOfLatestToast())
        assertTrue(visible(R.id.camera_video_control))
    }

    @Test
    fun backStopsARecordingElseFinishes() {
        startRecording()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thumbnailOpensTheGallery() {
        tap(R.id.photo_view_button)
        assertEquals(GalleryActivity::class.java.name, startedIntents().first().component!!.className)
    }

    @Test
    fun ignoresTapsWithinHalfASecond() {
        tap(R.id.video_switch)
        activity.findViewById<View>(R.id.photo_switch)!!.performClick()
        assertTrue(visible(R.id.camera_video_control))
    }
}
