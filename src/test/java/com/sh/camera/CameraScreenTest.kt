/*
 * Tests CameraActivity's photo and video screen and its camera code under Robolectric, reaching
 * the fragment's Camera2Imp by reflection so the test can fire its listeners as a device would.
 * Most tests need only the activity, built lazily after permissions are granted. The capture test
 * also shadows the capture session with DeviceSession and adds a back camera, so Camera2Imp sends
 * real requests that the test answers with chosen focus and exposure states. Every tap first waits
 * out the screen's tap guard, and the deviceRecording flag is set by hand because nothing records.
 */
package com.sh.camera

import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import android.util.Size
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.sh.camera.activity.CameraActivity
import com.sh.camera.activity.GalleryActivity
import com.sh.camera.activity.MainActivity
import com.sh.camera.core.AutoFitTextureView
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder

import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    /**
     * Lazy, so each test can set up shadows or state before the activity is built; permissions are
     * granted first and the main looper is drained after setup.
     */
    private val controller by lazy {
        grantPermissions()
        Robolectric.buildActivity(CameraActivity::class.java).setup().also { idle() }
    }
    private val activity get() = controller.get()
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as CameraFragment
    private val camera2: Camera2Imp
        get() {
            // The fragment keeps its camera in a private field, so it is read by reflection on
            // each access.
            val field = CameraFragment::class.java.getDeclaredField("camera")
            field.isAccessible = true
            return (field.get(fragment) as CompoundCamera).camera2
        }

    /** Taps a control after the screen's 500 ms guard against repeated taps. */
    private fun tap(id: Int) {
        // The sleep is in real time, not looper time, and 510 ms clears the 500 ms guard with 10
        // ms to spare.
        Thread.sleep(510)
        activity.findViewById<View>(id)!!.performClick()
    }

    private fun visible(id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE

    private fun startRecording() {
        tap(R.id.video_switch)
        // Nothing records here, so the flag is set before the record tap to make the camera count
        // as recording.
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
        // The name must be digits only in the given date-time pattern, down to milliseconds,
        // ending in .jpg.
        assertTrue(file.name.matches(Regex("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d{3}\\.jpg")))
        val image = JpegImage(jpegBytes(300, 200))
        // ImageSaver writes the JPEG bytes to the file and must close the image when it is done.
        ImageSaver(image, file).saveImage()
        assertTrue(image.closed)
        assertEquals(300, BitmapFactory.decodeFile(file.path).width)

        camera2.onCamera2ImageListener!!.onImageSaved(file)
        val thumbnail = activity.findViewById<ImageButton>(R.id.photo_view_button)!!
        idleUntil { thumbnail.foreground != null }
        // The thumbnail appears only after a delay, so the test waits for it; it is 128 px wide
        // although the photo is 300 px wide.
        assertEquals(128, (thumbnail.foreground as BitmapDrawable).bitmap.width)
    }

    @Test
    fun videoButtonRecordsAndStopsThenTheScreenReturnsToPhotoMode() {
        startRecording()
        assertTrue(visible(R.id.camera_video_control))
        // The recording icon blinks every 500 ms: it is hidden after the first half second and
        // shown again after the next.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertFalse(visible(R.id.videoing_icon))
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(visible(R.id.videoing_icon))

        tap(R.id.camera_video_button)
        // The saved report returns the screen to photo mode and leaves the icon shown.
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
    fun closingTheScreenWhileRecordingLeavesNoBlinkBehind() {
        startRecording()
        // Destroys the activity while a blink is still queued; the test then runs the looper past
        // the next blink and passes if nothing throws.
        controller.pause().stop().destroy()
        // A blink still queued would run on the screen's view, which is gone.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    }

    /** Robolectric's capture session, keeping what the camera is sent, as a device receives it. */
    @Implements(CameraCaptureSessionImpl::class)
    class DeviceSession : ShadowCameraCaptureSessionImpl() {
        /**
         * The session being shadowed, passed back in callbacks as the session the results came
         * from.
         */
        @RealObject
        private lateinit var session: CameraCaptureSessionImpl

        @Implementation
        override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            // Only recorded, never answered; the last entry is the preview request now repeating,
            // and 1 is returned as the sequence id.
            repeating.add(request)
            return 1
        }

        @Implementation
        override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback, handler: Handler?): Int {
            // Recorded in sent and queued so that answer can deliver results later, in order.
            sent.add(request)
            pending.add(Triple(session, request, callback))
            return 1
        }

        /**
         * A no-op, so aborting captures needs no device.
         */
        @Implementation
        protected fun abortCaptures() {}

        companion object {
            /**
             * These lists live in the companion, so every session instance shares them; the test
             * clears sent before each tap but reads only the last entry of repeating.
             */
            val repeating = mutableListOf<CaptureRequest>()
            val sent = mutableListOf<CaptureRequest>()
            private val pending = ArrayDeque<Triple<CameraCaptureSession, CaptureRequest, CameraCaptureSession.CaptureCallback>>()

            /** The device answers each request, those sent meanwhile too, with a partial and a total result in these states. */
            fun answer(af: Int?, ae: Int?) {
                val result = TotalCaptureResultBuilder.newBuilder()
                af?.let { result.set(CaptureResult.CONTROL_AF_STATE, it) }
                ae?.let { result.set(CaptureResult.CONTROL_AE_STATE, it) }
                val built = result.build()
                // The loop re-checks the queue, so requests that the callbacks send while being
                // answered get the same states within the same call.
                while (pending.isNotEmpty()) {
                    val (session, request, callback) = pending.removeFirst()
                    // Each request gets a partial result and then a total result, both carrying
                    // the same values.
                    callback.onCaptureProgressed(session, request, built)
                    callback.onCaptureCompleted(session, request, built)
                }
            }
        }
    }

    /** A back camera that the screen's view finder opens once its surface is there. */
    private fun openBackCamera() {
        // The camera is a back lens mounted at 90 degrees, with auto focus and one 640x480 size
        // for both JPEG and preview.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraCharacteristics.CONTROL_AF_MODE_AUTO))
            // 0x21 is the device's format for JPEG; a size without a format is a preview size.
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, Size(640, 480)).addOutputSize(Size(640, 480)).build())
        }
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        val finder = activity.findViewById<AutoFitTextureView>(R.id.view_finder)!!
        val texture = SurfaceTexture(false)
        finder.setSurfaceTexture(texture)
        // Calls the listener by hand with 480x640, the portrait size of the 640x480 output at 90
        // degrees, which starts opening the camera.
        finder.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 480, 640)
        // The device opens, then the preview session is configured, each on the camera's thread.
        repeat(2) { shadowOf(camera2.backgroundHandler!!.looper).idle() }
        // needInit returning false shows that the device is open and the preview session is
        // configured.
        assertFalse(camera2.needInit())
    }

    @Test
    @Config(shadows = [DeviceSession::class])
    fun eachTapCapturesOnePhotoAndThePreviewResumesWithoutTriggers() {
        openBackCamera()
        // No thread named CameraPreview may exist once the camera is open.
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "CameraPreview" })
        // No focus state, focus still scanning, then focus locked with exposure still searching.
        for ((af, ae) in listOf(null to null, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN to null,
                CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED to CaptureResult.CONTROL_AE_STATE_SEARCHING)) {
            // Cleared before each tap, so each case counts only its own requests.
            DeviceSession.sent.clear()
            tap(R.id.camera_capture_button)
            DeviceSession.answer(af, ae)
            val triggers = DeviceSession.sent.map { it.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER) }
            // A precapture START is sent only when the result carries an exposure state: never in
            // the first two cases, once in the third.
            assertEquals(ae != null, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START in triggers)
            // Exactly one request carries a JPEG orientation, the still capture, so each tap takes
            // one photo.
            assertEquals(1, DeviceSession.sent.count { it.get(CaptureRequest.JPEG_ORIENTATION) != null })
            val preview = DeviceSession.repeating.last()
            // After the capture, the repeating preview must carry idle triggers so the camera is
            // not re-triggered on every frame; an unset precapture trigger counts as idle.
            assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, preview.get(CaptureRequest.CONTROL_AF_TRIGGER))
            assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE,
                preview.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER) ?: CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
        }
    }

    @Test
    fun switchesLens() {
        assertFalse(camera2.isFrontCamera)
        // Each tap toggles between the back and the front camera.
        tap(R.id.camera_switch_button)
        assertTrue(camera2.isFrontCamera)
        tap(R.id.camera_switch_button)
        assertFalse(camera2.isFrontCamera)
    }

    @Test
    fun switchesModeButNotOutOfARecording() {
        tap(R.id.video_switch)
        assertTrue(visible(R.id.camera_video_control) && !visible(R.id.camera_photo_control))
        // The label of the active mode takes the selected color.
        assertEquals(activity.getColor(R.color.color_selected), activity.findViewById<TextView>(R.id.video_switch)!!.currentTextColor)
        tap(R.id.photo_switch)
        assertTrue(visible(R.id.camera_photo_control))

        startRecording()
        tap(R.id.photo_switch)
        // The mode cannot change during a recording; the tap only shows a toast.
        assertEquals(activity.getString(R.string.video_recording), ShadowToast.getTextOfLatestToast())
        assertTrue(visible(R.id.camera_video_control))
    }

    @Test
    fun backStopsARecordingElseFinishes() {
        startRecording()
        // The first back press ends the recording and keeps the screen open; the second one
        // finishes it.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thumbnailOpensTheGallery() {
        tap(R.id.photo_view_button)
        // Tapping the thumbnail opens GalleryActivity.
        assertEquals(GalleryActivity::class.java.name, startedIntents().first().component!!.className)
    }

    @Test
    fun ignoresTapsWithinHalfASecond() {
        tap(R.id.video_switch)
        // performClick without the 510 ms wait lands inside the guard, so the mode stays video.
        activity.findViewById<View>(R.id.photo_switch)!!.performClick()
        assertTrue(visible(R.id.camera_video_control))
    }
}
