package com.sh.camera.activity

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.WindowManager

import com.sh.camera.core.AutoFitTextureView
import com.sh.camera.core.Camera2Imp
import com.sh.camera.core.CameraUtils
import com.sh.camera.sharedprerence.UIConfigManager
import com.sh.camera.utils.InfoSelectUtil

import java.io.File
import java.util.Locale

/**
 * Takes photos and videos in the background: a tiny floating window holds the texture view that
 * Camera2Imp draws its preview into. Results reach the count callback as (mode, action, delayTime):
 * mode 1 photo, 2 video; action 1 success, 2 failure, 3 recording started; delayTime is, for a
 * photo, how many shots of the series are still to come and, for a saved video, its length in
 * seconds.
 */
class FloatService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    internal val camera = Camera2Imp.newInstance()
    private lateinit var textureView: AutoFitTextureView
    private var textCallback: ((String) -> Unit)? = null
    private var countCallback: ((Int, Int, Int) -> Unit)? = null
    private var photosLeft = 0
    internal var recording = false
    private var recordStart = 0L

    inner class MsgBinder : Binder() {
        val service: FloatService
            get() = this@FloatService
    }

    private val tick = object : Runnable {
        override fun run() {
            val seconds = recordedSeconds()
            textCallback?.invoke(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60))
            handler.postDelayed(this, 1000)
        }
    }

    private val autoStop = Runnable { camera.stopRecorder() }

    override fun onBind(intent: Intent?): IBinder = MsgBinder()

    override fun onCreate() {
        super.onCreate()
        textureView = AutoFitTextureView(this)
        if (CameraUtils.floatPermGranted(this)) {
            @Suppress("DEPRECATION")
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE
            val params = WindowManager.LayoutParams(
                WINDOW_SIZE, WINDOW_SIZE, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
            )
            params.gravity = Gravity.TOP or Gravity.START
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(textureView, params)
        }
        // The camera reports from its own threads: every result is handled on the main thread.
        camera.onCamera2ImageListener = object : Camera2Imp.OnImageListener {
            override fun onImageSaved(file: File) {
                handler.post { photoTaken(1) }
            }

            override fun onError(message: String, cause: Throwable?, errorCode: Int) {
                handler.post { photoTaken(2) }
            }
        }
        camera.onCamera2VideoListener = object : Camera2Imp.OnVideoListener {
            override fun onStartVideo() {
                handler.post { videoStarted() }
            }

            override fun onVideoSaved(file: File) {
                handler.post { videoStopped(1, recordedSeconds()) }
            }

            override fun onError(message: String, cause: Throwable?, errorCode: Int) {
                handler.post { videoStopped(2, 0) }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            dispatchAction(intent.getIntExtra("action_type", 0), intent.getIntExtra("face", 0))
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        camera.destroy()
        if (textureView.isAttachedToWindow) {
            (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(textureView)
        }
        super.onDestroy()
    }

    fun setTextCallback(callback: (String) -> Unit) {
        textCallback = callback
    }

    fun setCountCallback(callback: (Int, Int, Int) -> Unit) {
        countCallback = callback
    }

    /**
     * Mode 1 takes the photo series of the photo settings; mode 2 starts a recording, or stops the
     * one running. Face 1 is the front camera, 2 the back one, any other value the camera of the
     * general settings.
     */
    fun dispatchAction(mode: Int, face: Int) {
        val front = when (face) {
            1 -> true
            2 -> false
            else -> UIConfigManager.getCameraFace() == 1
        }
        if (mode == 1) {
            photosLeft = UIConfigManager.getContinuousPhotoNum()
            openCamera(front, Runnable { camera.takePic() }, Runnable { photoTaken(2) })
        } else if (mode == 2) {
            if (recording) {
                camera.stopRecorder()
            } else {
                openCamera(front, Runnable { camera.startRecorder() }, Runnable { videoStopped(2, 0) })
            }
        }
    }

    /**
     * Runs action on the open camera of that facing, opening it first when needed; the camera is
     * given a moment to start its preview before the action.
     */
    private fun openCamera(front: Boolean, action: Runnable, failure: Runnable) {
        if (!camera.needInit() && camera.isFrontCamera == front) {
            action.run()
            return
        }
        camera.destroy()
        camera.onInitCameraListener = object : Camera2Imp.OnInitCameraListener {
            override fun onSuccess() {
                handler.postDelayed(action, OPEN_DELAY)
            }

            override fun onFailure(code: Int, message: String?) {
                handler.post(failure)
            }
        }
        camera.initCamera(textureView, this, front)
    }

    private fun photoTaken(action: Int) {
        photosLeft--
        countCallback?.invoke(1, action, photosLeft)
        if (photosLeft > 0) {
            handler.postDelayed({ camera.takePic() }, InfoSelectUtil.getPhotoDuration())
        } else if (!recording) {
            camera.destroy()
        }
    }

    private fun videoStarted() {
        recording = true
        recordStart = SystemClock.elapsedRealtime()
        countCallback?.invoke(2, 3, 0)
        handler.post(tick)
        val duration = InfoSelectUtil.getAutoStopDuration()
        if (duration > 0) {
            handler.postDelayed(autoStop, duration * 1000L)
        }
    }

    private fun videoStopped(action: Int, seconds: Int) {
        handler.removeCallbacks(tick)
        handler.removeCallbacks(autoStop)
        recording = false
        countCallback?.invoke(2, action, seconds)
        camera.destroy()
    }

    private fun recordedSeconds() = ((SystemClock.elapsedRealtime() - recordStart) / 1000).toInt()

    companion object {
        private const val OPEN_DELAY = 1000L
        /** Pixels: small enough not to be seen, large enough that the preview's ratio keeps a side of 1 or more. */
        private const val WINDOW_SIZE = 4
    }
}
