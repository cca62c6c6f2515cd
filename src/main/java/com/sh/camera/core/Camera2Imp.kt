/*
 * Drives one Camera2 device that previews into an AutoFitTextureView, takes JPEG stills through an
 * ImageReader and records MPEG-4 video through a MediaRecorder. initCamera starts a background
 * handler thread and opens the camera once the texture is available. setUpCameraOutputs picks the
 * camera, sizes and reader, and the device's onOpened callback then builds a preview session.
 * takePic drives a small state machine in captureCallback: lock focus, an optional AE precapture,
 * the still capture, then unlock. startRecorder swaps the preview session for one that also feeds
 * the recorder, stopRecorder restores preview, and destroy closes the device under
 * cameraOpenCloseLock before stopping the thread.
 */
package com.sh.camera.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.sh.camera.utils.Logger

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * initCamera must run before any other public method, because context and textureView are lateinit
 * and reading them earlier throws UninitializedPropertyAccessException.
 */
class Camera2Imp {
    internal val TAG = "Camera2Imp"

    /**
     * Sensor mountings that setUpMediaRecorder knows how to handle; any other sensorOrientation
     * leaves the recorder without an orientation hint.
     */
    private val SENSOR_ORIENTATION_DEFAULT_DEGREES = 90
    private val SENSOR_ORIENTATION_INVERSE_DEGREES = 270
    /**
     * Maps display rotation to the recorder orientation hint for a sensor mounted at 90 degrees,
     * e.g. ROTATION_90 gives 0.
     */
    private val DEFAULT_ORIENTATIONS = SparseIntArray().apply {
        append(Surface.ROTATION_0, 90)
        append(Surface.ROTATION_90, 0)
        append(Surface.ROTATION_180, 270)
        append(Surface.ROTATION_270, 180)
    }
    /**
     * Counterpart table used when the sensor is mounted at 270 degrees, e.g. ROTATION_0 gives 270.
     */
    private val INVERSE_ORIENTATIONS = SparseIntArray().apply {
        append(Surface.ROTATION_0, 270)
        append(Surface.ROTATION_90, 180)
        append(Surface.ROTATION_180, 90)
        append(Surface.ROTATION_270, 0)
    }

    private lateinit var context: Context
    /**
     * Set together with context in initCamera; openCameraInternal treats a null value as
     * "initCamera has not run yet".
     */
    private var mContext: Context? = null
    private lateinit var textureView: AutoFitTextureView
    private var captureSession: CameraCaptureSession? = null
    private var cameraDevice: CameraDevice? = null
    /**
     * setUpCameraOutputs gives previewSize and selectedSize the same chooseOptimalSize result;
     * previewSize sizes the texture buffer and the transform, selectedSize the recorded video.
     */
    private var previewSize: Size? = null
    private var selectedSize: Size? = null
    private var cameraId: String? = null
    /**
     * Read only by setUpCameraOutputs, so a change takes effect on the next open.
     */
    var isFrontCamera: Boolean = false
    /**
     * Set by device errors and recorder failures so needInit reports true; initCamera clears it.
     */
    var cameraGotError: Boolean = false
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Set before the recording session is built and cleared in stopRecordingVideo; the public
     * start and stop calls use it to ignore repeated calls.
     */
    private var isRecordingVideo: Boolean = false
    /**
     * Degrees read from SENSOR_ORIENTATION; feeds both the JPEG rotation and the choice of
     * recorder orientation table.
     */
    private var sensorOrientation: Int = 0
    /**
     * Written by setUpMediaRecorder, handed to onVideoSaved, and cleared once recording stops.
     */
    private var nextVideoAbsolutePath: String? = null
    /**
     * Shared builder that startPreview and startRecordingVideo replace; lockFocus, unlockFocus and
     * runPrecaptureSequence mutate it, so they need a session built first.
     */
    private lateinit var previewRequestBuilder: CaptureRequest.Builder
    private var previewRequest: CaptureRequest? = null

    private var backgroundThread: HandlerThread? = null
    /**
     * Runs camera callbacks, ImageReader callbacks and ImageSaveTask; null after
     * stopBackgroundThread.
     */
    internal var backgroundHandler: Handler? = null
    /**
     * Registered only when the texture was not yet available at initCamera, so opening is deferred
     * until the surface exists.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(
            texture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            openCameraInternal(width, height)
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            configureTransform(width, height)
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            return true
        }

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
    }

    /**
     * Notified from ImageSaveTask on the background thread once a JPEG is written.
     */
    var onCamera2ImageListener: OnImageListener? = null

    var onCamera2VideoListener: OnVideoListener? = null
    var onInitCameraListener: OnInitCameraListener? = null

    /**
     * One permit. openCameraInternal takes it before openCamera, and exactly one of onOpened,
     * onDisconnected or onError of a device that has not opened, or a failed openCamera, gives it
     * back. closeCamera blocks on it, so closing waits for any open that is still in flight.
     */
    private val cameraOpenCloseLock = Semaphore(1)

    /**
     * Assigned for each camera enumerated before the facing check; since the loop returns on the
     * chosen camera, it ends with that camera's value and decides whether takePic runs lockFocus.
     */
    private var mAutoFocusSupported = true

    /**
     * Delivered on backgroundHandler, the handler passed to openCamera.
     */
    private val stateCallback: CameraDevice.StateCallback =
        object : CameraDevice.StateCallback() {
            override fun onDisconnected(cameraDevice: CameraDevice) {
                // The field is set only in onOpened, so a device that differs from it never
                // finished opening and its permit is still held; an opened device that disconnects
                // leaves the permit alone.
                if (this@Camera2Imp.cameraDevice != cameraDevice) cameraOpenCloseLock.release()
                cameraDevice.close()
                Logger.logDebug(TAG, "stateCallback cameraOpenCloseLock")
                // Clearing the field makes needInit return true and stops updatePreview,
                // startPreview and takePic from using the dead device.
                this@Camera2Imp.cameraDevice = null
            }

            override fun onError(cameraDevice: CameraDevice, error: Int) {
                if (this@Camera2Imp.cameraDevice != cameraDevice) cameraOpenCloseLock.release()
                cameraDevice.close()
                // The field keeps the closed device here, so needInit relies on this flag to
                // report that reopening is needed.
                cameraGotError = true
                Logger.logDebug(TAG, "stateCallback onError: $error")
            }

            override fun onOpened(cameraDevice: CameraDevice) {
                // The field must be set before startPreview, which returns early while
                // cameraDevice is null.
                cameraOpenCloseLock.release()
                this@Camera2Imp.cameraDevice = cameraDevice
                Logger.logDebug(TAG, "stateCallback onOpened")
                startPreview()
            }
        }

    /**
     * Set by takePic before any capture starts and read by ImageSaveTask when the JPEG reaches the
     * reader.
     */
    internal lateinit var picFile: File
    /**
     * Main-thread handler used to start the recorder and call onStartVideo off the camera thread.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * PREVIEW ignores results; WAITING_LOCK follows the AF trigger; WAITING_PRECAPTURE follows the
     * AE trigger; WAITING_NON_PRECAPTURE waits for AE to leave precapture; PICTURE_TAKEN ignores
     * results until unlockFocus returns to PREVIEW.
     */
    private val STATE_PREVIEW = 0
    private val STATE_WAITING_LOCK = 1
    private val STATE_WAITING_PRECAPTURE = 2
    private val STATE_WAITING_NON_PRECAPTURE = 3
    private val STATE_PICTURE_TAKEN = 4
    /**
     * Written on the caller's thread by lockFocus and on the background thread by captureCallback
     * and unlockFocus.
     */
    private var state = STATE_PREVIEW

    private val MAX_PREVIEW_WIDTH = 1920
    private val MAX_PREVIEW_HEIGHT = 1080

    /**
     * Recreated on each setUpCameraOutputs at the largest JPEG size; its surface is an output of
     * every preview session and the only target of still captures.
     */
    var imageReader: ImageReader? = null

    /**
     * Attached only to the single captures from lockFocus, unlockFocus and runPrecaptureSequence;
     * updatePreview's repeating request passes no callback, so plain preview frames never reach
     * process.
     */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {

        // Runs after the AF trigger. No AF state shoots at once; a locked state, focused or not,
        // shoots if AE is converged or unreported and otherwise starts a precapture sequence.
        private fun capturePicture(result: CaptureResult) {
            val afState = result.get(CaptureResult.CONTROL_AF_STATE)
            Logger.logDebug(TAG, "capturePicture $afState")
            if (afState == null) {
                state = STATE_PICTURE_TAKEN
                captureStillPicture()

            } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {

                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    state = STATE_PICTURE_TAKEN
                    captureStillPicture()
                } else {
                    runPrecaptureSequence()
                }
            } else {
                // Any other AF state, such as a scan still running, also shoots at once instead of
                // waiting for a later result.
                state = STATE_PICTURE_TAKEN
                captureStillPicture()
            }
        }

        // Both partial and total results come here. Each branch that shoots first moves state to
        // PICTURE_TAKEN, so later results for the same request match no branch and cannot fire a
        // second capture.
        private fun process(result: CaptureResult) {
            Logger.logDebug(TAG, "captureCallback process $state")
            when (state) {
                STATE_PREVIEW -> {
                }
                STATE_WAITING_LOCK -> {
                    capturePicture(result)
                }
                STATE_WAITING_PRECAPTURE -> {
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    Logger.logDebug(TAG, "captureCallback process STATE_WAITING_PRECAPTURE $aeState")
                    // PRECAPTURE or FLASH_REQUIRED, or no AE report, means the sequence is
                    // underway, so the next result is awaited; any other AE state shoots now.
                    if (aeState == null ||
                        aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                        aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED
                    ) {
                        state = STATE_WAITING_NON_PRECAPTURE
                    } else {
                        state = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    }
                }
                STATE_WAITING_NON_PRECAPTURE -> {
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // Shoots as soon as AE leaves PRECAPTURE or stops reporting.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        state = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    }
                }
            }
        }

        // Partial results are processed too, so the decision can be made before the full result
        // arrives.
        override fun onCaptureProgressed(
            session: CameraCaptureSession,
            request: CaptureRequest,
            partialResult: CaptureResult
        ) {
            process(partialResult)
        }

        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            process(result)
        }

    }

    /**
     * Holds the same values as DEFAULT_ORIENTATIONS; only captureStillPicture reads it, for the
     * JPEG rotation.
     */
    private val ORIENTATIONS = SparseIntArray().apply {
        append(Surface.ROTATION_0, 90)
        append(Surface.ROTATION_90, 0)
        append(Surface.ROTATION_180, 270)
        append(Surface.ROTATION_270, 180)
    }


    /**
     * Installs the shared builder as the repeating request; called when a session is configured
     * and after unlockFocus, which also resumes preview after a still capture stopped it.
     */
    internal fun updatePreview() {
        Logger.logDebug(TAG, "updatePreview: $cameraDevice")
        if (null == cameraDevice) {
            return
        }
        try {
            setUpCaptureRequestBuilder(previewRequestBuilder)
            // Does nothing while no session is configured, because captureSession is null until
            // onConfigured.
            captureSession?.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler)
        } catch (e: CameraAccessException) {
            Logger.logError(TAG, "updatePreview ${e.message}")
        } catch (e: IllegalStateException) {
            Logger.logError(TAG, "updatePreview ${e.message}")
        } catch (e: IllegalArgumentException) {
            Logger.logError(TAG, "updatePreview ${e.message}")
        }

    }

    /**
     * Needs initCamera to have run and the CAMERA permission granted; otherwise it returns without
     * calling any listener.
     */
    private fun openCameraInternal(width: Int, height: Int) {
        if (null == mContext) {
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        Logger.logDebug(TAG, "openCameraInternal")
        // Must run first because it sets cameraId, previewSize and imageReader, which
        // configureTransform, openCamera and startPreview read.
        setUpCameraOutputs(width, height)
        // A fresh recorder per open; closeCamera releases and clears the previous one.
        mediaRecorder = MediaRecorder()
        configureTransform(width, height)
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // An empty cameraId means no camera of the requested facing was found, and no listener is
        // called.
        if (cameraId == null || cameraId!!.isEmpty()) return
        try {
            // Waits up to 1500 ms for the permit held by an open or close still in progress.
            if (!cameraOpenCloseLock.tryAcquire(1500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            manager.openCamera(cameraId, stateCallback, backgroundHandler)
            // Reports only that the open request was issued; the device becomes usable later, in
            // onOpened.
            onInitCameraListener?.onSuccess()
            Logger.logDebug(TAG, "openCameraInternal success")
        } catch (e: CameraAccessException) {
            Logger.logError(TAG, e.toString())
            // openCamera threw, so no state callback will return the permit; it is returned here.
            cameraOpenCloseLock.release()
            stopBackgroundThread()
            onInitCameraListener?.onFailure(3, e.message)
        } catch (e: InterruptedException) {
            // Thrown by tryAcquire before a permit was taken, so there is nothing to release;
            // codes 3 and 4 tell the two open failures apart.
            Logger.logError(TAG, e.toString())
            stopBackgroundThread()
            onInitCameraListener?.onFailure(4, e.message)

        }
    }

    /**
     * For display rotations 90 and 270 it maps the view onto the buffer, scales to fill and
     * rotates. Other rotations set an identity matrix, which clears any earlier transform.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        // No size is known until setUpCameraOutputs has run, e.g. when a size change arrives
        // before any open.
        if (null == previewSize) {
            return
        }
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = wm.defaultDisplay.rotation

        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // previewSize width and height are swapped here. Example: view 1920x1080, preview
        // 1920x1080, ROTATION_90 (1): buffer 1080x1920 centred, scale max(1080/1080, 1920/1920) =
        // 1, rotation 90*(1-2) = -90 degrees; ROTATION_270 (3) gives +90.
        val bufferRect = RectF(
            0f,
            0f,
            previewSize!!.height.toFloat(),
            previewSize!!.width.toFloat()
        )
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(
                centerX - bufferRect.centerX(),
                centerY - bufferRect.centerY()
            )
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val scale = Math.max(
                viewHeight.toFloat() / previewSize!!.height,
                viewWidth.toFloat() / previewSize!!.width
            )
            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate(90 * (rotation - 2).toFloat(), centerX, centerY)
        }
        textureView.setTransform(matrix)
    }

    /**
     * Each call makes a new thread; backgroundHandler is bound to its looper, so camera work runs
     * off the main thread.
     */
    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread?.start()
        backgroundHandler = Handler(backgroundThread?.looper)
    }

    /**
     * Called from onOpened and after recording stops; it needs an open device and an available
     * texture and otherwise does nothing.
     */
    private fun startPreview() {
        Logger.logDebug(TAG, "startPreview $cameraDevice  ${textureView}.isAvailable")
        if (cameraDevice == null || !textureView.isAvailable) {
            return
        }
        try {
            // Any earlier session, e.g. the recording one, is closed and nulled so no capture goes
            // to it while the new one configures.
            closePreviewSession()
            val texture = textureView.surfaceTexture!!

            // The camera writes preview frames at previewSize, not at the view's size.
            texture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            // A new preview-template builder replaces the shared one, so later focus and
            // precapture captures are preview requests.
            previewRequestBuilder = cameraDevice?.createCaptureRequest(
                CameraDevice.TEMPLATE_PREVIEW
            ) ?: return
            val previewSurface = Surface(texture)
            previewRequestBuilder.addTarget(previewSurface)
            // The reader surface is a session output, so still captures can target it without
            // rebuilding the session.
            cameraDevice?.createCaptureSession(
                listOf(previewSurface, imageReader?.surface),
                object : CameraCaptureSession.StateCallback() {

                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        updatePreview()
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        showToast("Preview Failed")
                    }
                },
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            Logger.logError(TAG, e.toString())
        } catch (e: IllegalStateException) {
            Logger.logError(TAG, e.toString())
        }

    }

    private fun closePreviewSession() {
        captureSession?.close()
        captureSession = null
    }

    /**
     * Saves to a new timestamp-named .mp4 file in CameraUtils' output directory.
     */
    fun startRecorder() {
        startRecorder(
            CameraUtils.createFile(
                CameraUtils.getOutputDirectory(
                    context
                ), "yyyy-MM-dd-HH-mm-ss-SSS", ".mp4"
            )
        )
    }

    /**
     * Ignored while a recording is running.
     */
    fun startRecorder(videofile: File) {
        if (isRecordingVideo) return
        startRecordingVideo(videofile)
    }

    fun stopRecorder() {
        if (isRecordingVideo) stopRecordingVideo()
    }

    /**
     * Saves to a new timestamp-named .jpg file in the same output directory.
     */
    fun takePic() {
        takePic(
            CameraUtils.createFile(
                CameraUtils.getOutputDirectory(
                    context
                ), "yyyy-MM-dd-HH-mm-ss-SSS", ".jpg"
            )
        )
    }

    /**
     * With no device or no texture it reports error code 0 at once; otherwise the result arrives
     * asynchronously through onCamera2ImageListener.
     */
    fun takePic(file: File) {
        if (null == cameraDevice || !textureView.isAvailable) {
            onCamera2ImageListener?.onError("cameraDevice is null", null, 0)
            return
        }
        picFile = file
        Logger.logDebug(TAG, "takePic supportAutoFocus: $mAutoFocusSupported")
        // With autofocus it waits for the focus lock in captureCallback; without it, it shoots at
        // once.
        if (mAutoFocusSupported) {
            lockFocus()
        } else {
            captureStillPicture()
        }


    }

    /**
     * state is set before the capture is sent so its first result goes to capturePicture. The
     * START trigger stays in the shared builder until unlockFocus replaces it.
     */
    private fun lockFocus() {
        try {
            previewRequestBuilder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_START
            )
            state = STATE_WAITING_LOCK
            captureSession?.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Logger.logError(TAG, e.toString())
        } catch (e: IllegalStateException) {
            Logger.logError(TAG, e.toString())
        }

    }

    /**
     * Sends a CANCEL capture to release the AF lock, then sets IDLE so the repeating preview does
     * not send the trigger again, and resumes preview.
     */
    private fun unlockFocus() {
        try {
            Logger.logDebug(TAG, "unlockFocus")
            previewRequestBuilder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL
            )
            setAutoFlash(previewRequestBuilder)
            captureSession?.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler)
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
            state = STATE_PREVIEW
            updatePreview()
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        }

    }

    /**
     * The trigger is START for one capture and then reset to IDLE, so the precapture is requested
     * once rather than on every later request built from the shared builder.
     */
    private fun runPrecaptureSequence() {
        try {
            previewRequestBuilder.set(
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START
            )
            state = STATE_WAITING_PRECAPTURE
            captureSession?.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler)
            previewRequestBuilder.set(
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE
            )
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        }

    }

    /**
     * Builds a still-capture request for the reader surface, stops and flushes preview requests so
     * the still comes next, and resumes preview when it completes.
     */
    private fun captureStillPicture() {

        try {
            Logger.logDebug(TAG, "captureStillPicture")
            val captureBuilder: CaptureRequest.Builder?
            if (cameraDevice != null) {
                captureBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
                if (captureBuilder != null) {
                    captureBuilder.addTarget(imageReader?.surface)

                    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val rotation = wm.defaultDisplay.rotation
                    // Example: ROTATION_0 gives 90 from the table; with sensorOrientation 90, (90
                    // + 90 + 270) % 360 = 90.
                    val jpegRotation = (ORIENTATIONS[rotation] + sensorOrientation + 270) % 360

                    captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegRotation)
                    setAutoFlash(captureBuilder)
                    captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                }
            } else {
                captureBuilder = null
            }

            val cc = object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult
                ) {
                    Logger.logDebug(TAG, "captureStillPicture onCaptureCompleted $picFile")
                    unlockFocus()
                }
            }
            // The JPEG itself arrives through the ImageReader listener; cc only triggers
            // unlockFocus, which restores the repeating preview stopped here.
            captureSession?.let {
                it.stopRepeating()
                it.abortCaptures()
                it.capture(captureBuilder?.build(), cc, null)
            }

        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, e.toString())
        }

    }

    private fun setAutoFlash(requestBuilder: CaptureRequest.Builder) {
    }

    /**
     * closeCamera waits for the open/close permit before the thread that delivers camera callbacks
     * is stopped.
     */
    fun destroy() {
        closeCamera()
        stopBackgroundThread()
    }

    /**
     * Replaces the preview session with one that outputs to both the texture and the recorder,
     * then starts the recorder once that session is running.
     */
    private fun startRecordingVideo(file: File) {
        if (cameraDevice == null || !textureView.isAvailable) {
            onCamera2VideoListener?.onError("cameraDevice is null", null, 0)
            return
        }
        Logger.logDebug(TAG, "startRecordingVideo")
        isRecordingVideo = true
        try {
            closePreviewSession()
            // Must come before reading mediaRecorder.surface, which is valid only after prepare.
            setUpMediaRecorder(file)
            val texture = textureView.surfaceTexture!!
            texture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            val previewSurface = Surface(texture)
            val recorderSurface = mediaRecorder!!.surface
            val surfaces = ArrayList<Surface>()
            surfaces.add(previewSurface)
            surfaces.add(recorderSurface)
            // The record template replaces the shared builder, so updatePreview repeats a request
            // that feeds both surfaces.
            previewRequestBuilder =
                cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) ?: run {
                    onCamera2VideoListener?.onError("cameraDevice is close", null, 0)
                    return
                }
            previewRequestBuilder.addTarget(previewSurface)
            previewRequestBuilder.addTarget(recorderSurface)

            cameraDevice?.createCaptureSession(
                surfaces,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                        captureSession = cameraCaptureSession
                        updatePreview()
                        // Posted to the main thread after the repeating request has started, so
                        // frames are already flowing into the recorder surface when it starts.
                        handler.post(object : Runnable {
                            override fun run() {
                                try {
                                    onCamera2VideoListener?.onStartVideo()
                                    mediaRecorder?.start()
                                    Logger.logDebug(
                                        TAG,
                                        "startRecordingVideo mediaRecorder.start()"
                                    )
                                } catch (e: IllegalStateException) {
                                    onCamera2VideoListener?.onError(
                                        "onConfigureFailed IllegalStateException",
                                        null,
                                        1
                                    )
                                }
                            }
                        })

                    }

                    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                        Logger.logDebug(TAG, "startRecordingVideo onConfigureFailed")
                        showToast("Failed")
                        onCamera2VideoListener?.onError("onConfigureFailed", null, 3)
                    }

                    override fun onActive(session: CameraCaptureSession) {
                        super.onActive(session)
                        Logger.logDebug(TAG, "startRecordingVideo onActive")
                    }

                    override fun onClosed(session: CameraCaptureSession) {
                        super.onClosed(session)
                        Logger.logDebug(TAG, "startRecordingVideo onClosed")
                    }

                    override fun onReady(session: CameraCaptureSession) {
                        super.onReady(session)
                        Logger.logDebug(TAG, "startRecordingVideo onReady")
                    }
                },
                backgroundHandler
            )

        } catch (e: CameraAccessException) {
            // Codes 4, 5 and 6 tell apart camera access, recorder preparation and state failures;
            // only the state failure marks cameraGotError.
            Logger.logError(TAG, e.toString())
            onCamera2VideoListener?.onError("CameraAccessException", null, 4)
        } catch (e: IOException) {
            Logger.logError(TAG, e.toString())
            onCamera2VideoListener?.onError("IOException", null, 5)
        } catch (e: IllegalStateException) {
            Logger.logError(TAG, e.toString())
            cameraGotError = true
            onCamera2VideoListener?.onError("IllegalStateException", null, 6)
        }
    }

    /**
     * stop finishes the file; reset returns the recorder to its idle state so setUpMediaRecorder
     * can configure it again for the next recording.
     */
    private fun stopRecordingVideo() {
        Logger.logDebug(TAG, "stopRecordingVideo")
        mediaRecorder?.let {
            try {
                it.stop()
                it.reset()

                Logger.logDebug(TAG, "stopRecordingVideo onVideoSaved")
                onCamera2VideoListener?.onVideoSaved(File(nextVideoAbsolutePath))
            } catch (e: IllegalStateException) {
                cameraGotError = true
                onCamera2VideoListener?.onError("mediaRecorder stop IllegalStateException", e.cause, 0)
            } catch (e: RuntimeException) {
                cameraGotError = true
                onCamera2VideoListener?.onError("mediaRecorder stop RuntimeException", e.cause, 0)
            }

        }

        // These run even if stopping failed, so a later startRecorder is accepted and preview is
        // rebuilt.
        isRecordingVideo = false
        nextVideoAbsolutePath = null
        startPreview()

    }

    /**
     * quit discards messages still queued, including pending image saves.
     */
    private fun stopBackgroundThread() {
        backgroundThread?.quit()
        backgroundThread = null
        backgroundHandler = null
    }

    /**
     * acquire blocks with no timeout until any in-flight open has resolved; the finally releases
     * the permit so a later open can take it.
     */
    private fun closeCamera() {
        try {
            Logger.logDebug(TAG, "closeCamera")
            cameraOpenCloseLock.acquire()
            // The session is closed before its device; the recorder is released, and the next
            // openCameraInternal creates a new one.
            closePreviewSession()
            cameraDevice?.close()
            cameraDevice = null
            mediaRecorder?.release()
            mediaRecorder = null
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraOpenCloseLock.release()
        }
    }

    /**
     * MediaRecorder needs this order: sources, then output format, then file, encoder settings and
     * size, with prepare last.
     */
    @Throws(IOException::class)
    private fun setUpMediaRecorder(file: File) {
        Logger.logDebug(TAG, "setUpMediaRecorder")
        nextVideoAbsolutePath = file.absolutePath
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = wm.defaultDisplay.rotation
        try {
            when (sensorOrientation) {
                // Example: sensor at 90 and ROTATION_90 give hint 0; sensor at 270 and ROTATION_0
                // give 270.
                SENSOR_ORIENTATION_DEFAULT_DEGREES -> mediaRecorder?.setOrientationHint(DEFAULT_ORIENTATIONS.get(rotation))
                SENSOR_ORIENTATION_INVERSE_DEGREES -> mediaRecorder?.setOrientationHint(INVERSE_ORIENTATIONS.get(rotation))
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        mediaRecorder?.let {
            it.setAudioSource(MediaRecorder.AudioSource.MIC)
            it.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            it.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            it.setOutputFile(nextVideoAbsolutePath)
            // 10,000,000 bits per second at 30 frames per second, at the chosen video size.
            it.setVideoEncodingBitRate(10000000)
            it.setVideoFrameRate(30)
            it.setVideoSize(selectedSize!!.width, selectedSize!!.height)
            it.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            it.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            it.prepare()
        }
    }

    /**
     * Compares landscape sizes with the portrait display by matching choice height to device
     * width. Example: device 720x1600, choices [1920x1080, 1280x720]: 1080 is 360 away, so it is
     * kept for now; 1280x720 then matches height 720 with 1280 <= 1600 and wins.
     */
    private fun chooseOptimalSize(choices: Array<Size>): Size {
        var videoSize: Size? = null

        val displayMetrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getRealMetrics(displayMetrics)

        val deviceWidth = displayMetrics.widthPixels
        val deviceHeight = displayMetrics.heightPixels
        Logger.logDebug(TAG, "device w and h :$deviceWidth   $deviceHeight")
        var minDiff = Integer.MAX_VALUE
        for (choice in choices) {

            // The first exact match, or the first with matching height whose width fits, ends the
            // search; otherwise the closest height is kept, and ties keep the earlier choice.
            if (deviceWidth == choice.height && deviceHeight == choice.width) {
                videoSize = choice
                Logger.logDebug(TAG, "find suitable video size:" + videoSize.width + "   " + videoSize.height)
                break
            } else if (deviceWidth == choice.height && deviceHeight >= choice.width) {
                videoSize = choice
                Logger.logDebug(TAG, "find suitable video size1:" + videoSize.width + "   " + videoSize.height)
                break
            } else if (Math.abs(choice.height - deviceWidth) < minDiff) {
                minDiff = Math.abs(choice.height - deviceWidth)
                videoSize = choice
            }
        }

        // Reached only for an empty array, since any first choice differs by less than
        // Integer.MAX_VALUE; choices[0] then throws ArrayIndexOutOfBoundsException.
        if (videoSize == null) {
            videoSize = choices[0]
            Logger.logDebug(TAG, "can not find suitable video size:" + videoSize.width + "   " + videoSize.height)
        } else {
            Logger.logDebug(TAG, "find suitable video size2:" + videoSize.width + "   " + videoSize.height)
        }
        return videoSize

    }

    private fun setUpCaptureRequestBuilder(builder: CaptureRequest.Builder?) {
        builder?.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
    }

    /**
     * Takes the first camera of the requested facing that has a stream map and sets its sizes,
     * orientation, reader and aspect ratio. Failures are reported as code 2 for access and code 1
     * for a null value.
     */
    private fun setUpCameraOutputs(width: Int, height: Int) {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            for (cameraId in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraId)
                mAutoFocusSupported = checkAutoFocus(characteristics)

                // A camera without LENS_FACING ends the whole search, leaving cameraId as it was.
                val cameraDirection = characteristics.get(CameraCharacteristics.LENS_FACING) ?: return
                if (if (isFrontCamera) cameraDirection != CameraCharacteristics.LENS_FACING_FRONT else cameraDirection != CameraCharacteristics.LENS_FACING_BACK) {
                    continue
                }
                val map =
                    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: continue

                // Stills use the largest JPEG size by area, which is independent of the preview
                // size.
                val largest = Collections.max(
                    Arrays.asList(*map.getOutputSizes(ImageFormat.JPEG)),
                    CompareSizesByArea()
                )
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
                val outputSize = map.getOutputSizes(SurfaceTexture::class.java)
                selectedSize = chooseOptimalSize(outputSize)
                previewSize = selectedSize


                // The reader holds at most two images; ImageSaveTask acquires each one after it is
                // posted.
                imageReader = ImageReader.newInstance(
                    largest.width,
                    largest.height,
                    ImageFormat.JPEG, /*maxImages*/
                    2
                ).apply {
                    setOnImageAvailableListener(onImageAvailableListener, backgroundHandler)
                }

                // In portrait the aspect ratio is given height first, so the view matches the
                // rotated preview.
                val orientation = context.resources.configuration.orientation
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    textureView.setAspectRatio(previewSize!!.width, previewSize!!.height)
                } else {
                    textureView.setAspectRatio(previewSize!!.height, previewSize!!.width)
                }
                // cameraId is set only once a camera is fully set up; openCameraInternal checks it
                // before opening.
                this.cameraId = cameraId
                return
            }
        } catch (e: CameraAccessException) {
            Logger.logError(TAG, e.toString())
            onInitCameraListener?.onFailure(2, e.message)

        } catch (e: NullPointerException) {
            e.message?.let { Logger.logError(TAG, it) }
            onInitCameraListener?.onFailure(1, e.message)
        }
    }

    /**
     * False when no AF modes are listed or the only one is OFF; e.g. [OFF] gives false, [OFF,
     * AUTO] gives true.
     */
    fun checkAutoFocus(characteristics: CameraCharacteristics): Boolean {
        val modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        return modes != null && modes.size != 0 && (modes.size != 1 || modes[0] != CameraCharacteristics.CONTROL_AF_MODE_OFF)
    }

    /**
     * True before the first open, after a disconnect, or after any error flagged in
     * cameraGotError.
     */
    fun needInit(): Boolean {
        return cameraDevice == null || cameraGotError
    }

    /**
     * Clears the error flag, starts a background thread, then opens at once if the texture is
     * ready or waits for surfaceTextureListener.
     */
    fun initCamera(textureView: AutoFitTextureView, context: Context, isFrontCamera: Boolean) {
        this.context = context
        mContext = context
        this.textureView = textureView
        this.isFrontCamera = isFrontCamera
        cameraGotError = false
        startBackgroundThread()
        Logger.logDebug(TAG, "initCamera2")
        if (textureView.isAvailable) {
            openCameraInternal(textureView.width, textureView.height)
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener)
        }
    }

    /**
     * The ImageReader callback already runs on backgroundHandler; the save task is queued to run
     * after it on the same thread.
     */
    private val onImageAvailableListener =
        ImageReader.OnImageAvailableListener { reader -> backgroundHandler!!.post(ImageSaveTask(this, reader)) }

    private fun showToast(text: String) {
    }

    /**
     * In the shown code onError is called only with code 0, when takePic has no device or texture.
     */
    interface OnImageListener {
        fun onImageSaved(file: File)
        fun onError(message: String, cause: Throwable?, errorCode: Int)
    }

    /**
     * Error codes: 0 no device or stop failure, 1 recorder start failure, 3 session configure
     * failure, 4 camera access, 5 IOException, 6 IllegalStateException.
     */
    interface OnVideoListener {
        fun onStartVideo()
        fun onVideoSaved(file: File)
        fun onError(message: String, cause: Throwable?, errorCode: Int)
    }

    /**
     * Failure codes: 1 null value and 2 camera access during setup, 3 camera access and 4
     * interrupt while opening.
     */
    interface OnInitCameraListener {
        fun onSuccess()
        fun onFailure(code: Int, message: String?)
    }

    companion object {

        fun newInstance(): Camera2Imp {
            return Camera2Imp()
        }
    }
}
