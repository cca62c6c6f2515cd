/*
 * Runs a camera screen that shows a live preview and switches between photo and video capture,
 * with a gallery thumbnail of the newest saved photo. onViewCreated posts work to the view finder
 * that builds the control overlay and loads the thumbnail in the background; onResume posts a
 * forced camera init, and onStop stops any recording and destroys the camera. Every button except
 * the gallery one goes through handleClick, which reads and changes the shared photoMode,
 * isRecording and lensFacing state that initCamera uses to pick the capture mode and lens. While
 * isRecording is true, a main-thread handler blinks the recording icon every 500 ms.
 */
package com.sh.camera.fragments

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.camera.core.CameraX
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.sh.camera.activity.GalleryActivity
import com.sh.camera.core.AutoFitTextureView
import com.sh.camera.core.CameraUtils
import com.sh.camera.core.CompoundCamera
import com.sh.camera.core.OnCameraImageListener
import com.sh.camera.core.OnCameraVideoListener
import com.sh.camera.utils.ImageUtils
import com.sh.camera.utils.Logger
import com.silence.hidden.camera.R

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraFragment : Fragment(),
    CoroutineScope {

    /**
     * Combines the Default dispatcher with job, so every launch in this fragment runs off the main
     * thread and is cancelled by job.cancel() in onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    private val job = Job()
    private val camera = CompoundCamera()
    /**
     * True selects the photo controls and an image camera, false the video controls and a video
     * camera, both in updateModeUi and initCamera.
     */
    private var photoMode = true
    /**
     * Set just before takeVideo and cleared by the video listener callbacks, onStop and
     * handleBackPressed; the blink handler keeps rescheduling itself only while it is true.
     */
    private var isRecording = false
    private lateinit var outputDirectory: File

    /**
     * Passed to every initCamera call and flipped between FRONT and BACK by the switch button.
     */
    private var lensFacing = CameraX.LensFacing.BACK
    private lateinit var container: ConstraintLayout
    private lateinit var viewFinder: AutoFitTextureView


    /**
     * camera视频状态重置
     */
    private fun resetVideoState() {
        view!!.findViewById<Chronometer>(R.id.videoing_time).stop()
        handler.removeMessages(0)
        // Forces the icon visible so it is not left hidden when the blink chain ends on an
        // INVISIBLE phase.
        view!!.findViewById<View>(R.id.videoing_icon).visibility = View.VISIBLE
        photoMode = true
        updateModeUi(photoMode)
        // Passes false, so the camera is rebuilt for photos only if camera.needInit(true) reports
        // that it has to be.
        initCamera(false)
    }

    /**
     * force skips the needInit check. onResume and the lens switch pass true, while mode changes
     * pass false so an already suitable camera is kept.
     */
    private fun initCamera(force: Boolean) {
        Logger.log("CameraXBasic", "initCamera $force ")
        if (photoMode) {
            if (force || camera.needInit(true)) {
                //image
                camera.initCamera(viewFinder, lensFacing, this, activity!!, true)
                Logger.log("CameraXBasic", "initCamera image")
            }
        } else {
            if (force || camera.needInit(false)) {
                //video
                camera.initCamera(viewFinder, lensFacing, this, activity!!, false)
                Logger.log("CameraXBasic", "initCamera video")
            }
        }
    }

    private fun updateModeUi(photoMode: Boolean) {
        if (photoMode) {
            setSwitchStyle(view!!.findViewById(R.id.video_switch), false)
            setSwitchStyle(view!!.findViewById(R.id.photo_switch), true)
            view!!.findViewById<LinearLayout>(R.id.camera_photo_control).visibility = View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.camera_video_control).visibility = View.GONE
        } else {
            setSwitchStyle(view!!.findViewById(R.id.video_switch), true)
            setSwitchStyle(view!!.findViewById(R.id.photo_switch), false)
            view!!.findViewById<LinearLayout>(R.id.camera_photo_control).visibility = View.GONE
            view!!.findViewById<RelativeLayout>(R.id.camera_video_control).visibility = View.VISIBLE
            // Zeroes the chronometer so the video panel shows no elapsed time before recording
            // starts.
            view!!.findViewById<Chronometer>(R.id.videoing_time).base = SystemClock.elapsedRealtime()
        }
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    /**
     * Order matters here: recording is stopped and blink messages are removed before
     * camera.destroy(), and a CameraX-backed camera gets a 500 ms pause first.
     */
    override fun onStop() {
        if (isRecording) {
            camera.stopVideo()
            isRecording = false
            handler.removeMessages(0)
        }
        if (camera.isCamerax()) {
            // wait briefly before releasing the CameraX resources
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
        camera.destroy()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Posting defers the init until the view finder is attached. force is true because onStop
        // destroyed the camera.
        viewFinder.post {
            initCamera(true)
        }
    }

    /**
     * 返回键监听
     */
    fun handleBackPressed() {
        // While recording, Back only stops the video and keeps the screen open. Otherwise it
        // closes the activity.
        if (isRecording) {
            camera.stopVideo()
            isRecording = false
        } else {
            activity!!.finish()
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the thread that creates the fragment.
     * Each message 0 flips the recording icon and queues the next one 500 ms later while
     * isRecording holds, so the icon blinks with a one-second period and stops after the first
     * message that finds isRecording false.
     */
    private var handler = object : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (view!!.findViewById<View>(R.id.videoing_icon).visibility == View.VISIBLE) {
                view!!.findViewById<View>(R.id.videoing_icon).visibility = View.INVISIBLE
            } else {
                view!!.findViewById<View>(R.id.videoing_icon).visibility = View.VISIBLE
            }
            if (isRecording) {
                sendEmptyMessageDelayed(0, 500)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Keeps this fragment instance across configuration changes, so fields such as photoMode
        // and lensFacing are kept.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast requires fragment_camera's root to be a ConstraintLayout and throws otherwise.
        container = view as ConstraintLayout
        viewFinder = container.findViewById(R.id.view_finder)

        // Determine the output directory
        outputDirectory = CameraUtils.getOutputDirectory(requireContext())
        // Wait for the views to be properly laid out
        viewFinder.post {
            updateCameraUi()
            // In the background, load latest photo taken (if any) for gallery thumbnail
            launch(coroutineContext) {
                // listFiles returns null when the directory is missing or unreadable, so the
                // thumbnail step is skipped then.
                if (outputDirectory.listFiles() == null) {
                    return@launch
                }
                // Keeps files whose upper-cased extension is in PHOTO_TYPES. sorted() orders Files
                // by path name, so after reversed() the first entry is the greatest name, which is
                // the newest photo only if names sort by time.
                outputDirectory.listFiles { file ->
                    GalleryFragmentKt.getPHOTO_TYPES().contains(file.extension.toUpperCase())
                }.sorted().reversed().firstOrNull()?.let {
                    setGalleryThumbnail(
                        it
                    )
                }
            }
        }
    }

    private fun updateCameraUi() {
        // Remove previous UI if any
        val ui = container.findViewById<ConstraintLayout>(R.id.camera_ui_container)
        // Removing the old overlay keeps repeated calls from stacking duplicate controls.
        ui?.let { container.removeView(ui) }

        // Inflate a new view containing all UI for controlling the camera
        val v = View.inflate(requireContext(), R.layout.camera_ui_container, container)
        // Must run after the inflate, because it looks up the switch views and control panels in
        // the new overlay.
        updateModeUi(photoMode)
        // Listener for button used to capture photo
        v.findViewById<ImageButton>(R.id.camera_capture_button).setOnClickListener {
            handleClick(R.id.camera_capture_button)
        }

        // Listener for button used to capture video
        v.findViewById<ImageButton>(R.id.camera_video_button).setOnClickListener {
            handleClick(R.id.camera_video_button)
        }

        // Listener for button used to switch cameras
        v.findViewById<ImageButton>(R.id.camera_switch_button).setOnClickListener {
            handleClick(R.id.camera_switch_button)
        }

        // Listener for button used to open the gallery
        v.findViewById<ImageButton>(R.id.photo_view_button).setOnClickListener {
            GalleryActivity.start(activity!!)
        }

        v.findViewById<TextView>(R.id.video_switch).setOnClickListener {
            handleClick(R.id.video_switch)
        }

        v.findViewById<TextView>(R.id.photo_switch).setOnClickListener {
            handleClick(R.id.photo_switch)
        }
    }

    /**
     * 异步获取Bitmap设置给图标
     */
    private fun setGalleryThumbnail(file: File) {
        // The view lookup happens on the calling thread. Decoding and the 128-size circular crop
        // run on the Default dispatcher, and the result is applied on Main. Below API 23 Glide
        // sets the image content because View.foreground is not available there. An
        // OutOfMemoryError on a large file only skips the thumbnail.
        val thumbnail = container.findViewById<ImageButton>(R.id.photo_view_button)
        launch(coroutineContext) {
            try {
                val bitmap = ImageUtils.loadOrientedBitmap(file)
                if (bitmap == null) {
                    Logger.log("CameraXBasic", "setGalleryThumbnail is null")
                    return@launch
                }
                val thumbnailBitmap = ImageUtils.cropToCircle(bitmap, 128)
                withContext(Dispatchers.Main) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        thumbnail.foreground = BitmapDrawable(resources, thumbnailBitmap)
                    } else {
                        Glide.with(requireContext()).load(thumbnailBitmap).into(thumbnail)
                    }
                }
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        }

    }

    /**
     * The selected mode label gets the selected colour at 14, and the other gets the unselected
     * colour at 12.
     */
    private fun setSwitchStyle(textView: TextView, checked: Boolean) {
        if (checked) {
            textView.setTextColor(resources.getColor(R.color.color_selected))
            textView.textSize = 14f
        } else {
            textView.setTextColor(resources.getColor(R.color.color_no_selected))
            textView.textSize = 12f
        }
    }

    /**
     * Shared by every button that goes through handleClick, so clicks on different buttons also
     * block each other. For example, capture at 1000 ms and then a switch at 1300 ms drops the
     * switch.
     */
    private var lastClickTime: Long = 0L

    /** Handles clicks on the camera controls, ignoring repeats within 500 ms */
    private fun handleClick(viewId: Int) {
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return
        }

        lastClickTime = System.currentTimeMillis()
        when (viewId) {
            R.id.camera_capture_button -> {
                Logger.log("CameraXBasic", "click camera_capture_button")
                // The listener is replaced before each takePicture, so the result of this capture
                // goes to this callback.
                camera.setOnImageListener(object : OnCameraImageListener {

                    override fun onImageSaved(code: Int, file: File) {

                        Log.d("CameraXBasic", "Photo capture succeeded: ${file.absolutePath}")

                        // We can only change the foreground Drawable using API level 23+ API
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Update the gallery thumbnail with latest picture taken
                            setGalleryThumbnail(file)
                        }
                    }

                    override fun onError(
                        code: Int, message: String,
                        cause: Throwable?, position: Int
                    ) {
                        Log.e("CameraXBasic", "Photo capture failed: $message")
                        cause?.printStackTrace()
                    }
                })
                camera.takePicture()
                // Simulates a shutter flash: after 100 ms the view is covered white for 50 ms and
                // then cleared. Only API 23+ has View.foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    container.postDelayed({
                        container.foreground = ColorDrawable(Color.WHITE)
                        container.postDelayed(
                            { container.foreground = null }, 50L
                        )
                    }, 100L)
                }
            }
            R.id.camera_switch_button -> {
                Logger.log("CameraXBasic", "click camera_switch_button $lensFacing")
                lensFacing =
                    if (CameraX.LensFacing.FRONT == lensFacing) CameraX.LensFacing.BACK else CameraX.LensFacing.FRONT
                // The camera is destroyed and then force-initialised, so the new lens takes effect
                // whatever needInit would report.
                camera.destroy()
                initCamera(true)
            }
            R.id.camera_video_button -> {
                Logger.log("CameraXBasic", "click camera_video_button")
                // The same button starts and stops recording. The stop path leaves isRecording to
                // the listener's onVideoSaved or onError, which also reset the UI.
                if (!isRecording) {
                    camera.setOnVideoListener(object : OnCameraVideoListener {
                        override fun onStartVideo(code: Int) {

                        }

                        override fun onVideoSaved(code: Int, file: File) {
                            isRecording = false
                            // Callbacks may arrive off the UI thread, so the reset goes through
                            // runOnUiThread. It is skipped when the fragment is detached or the
                            // activity is finishing.
                            activity?.let {
                                if (!it.isFinishing) {
                                    it.runOnUiThread {
                                        resetVideoState()
                                    }
                                    Logger.log("CameraXBasic", "video success:" + file.absoluteFile)
                                }
                            }
                        }

                        override fun onError(code: Int, message: String, cause: Throwable?, position: Int) {
                            isRecording = false
                            activity?.let {
                                if (!it.isFinishing) {
                                    it.runOnUiThread {
                                        resetVideoState()
                                    }
                                    Logger.log("CameraXBasic", "video onError:$message")
                                }
                            }
                        }

                    })
                    // Set before the first blink message is sent, so the handler keeps
                    // rescheduling. The chronometer is zeroed and started, and the first blink
                    // follows 500 ms later.
                    isRecording = true
                    camera.takeVideo()
                    view!!.findViewById<Chronometer>(R.id.videoing_time).base = SystemClock.elapsedRealtime()
                    view!!.findViewById<Chronometer>(R.id.videoing_time).setOnChronometerTickListener { }
                    view!!.findViewById<Chronometer>(R.id.videoing_time).start()
                    handler.sendEmptyMessageDelayed(0, 500)
                    Logger.log("CameraXBasic", "start video faceing:$lensFacing")
                } else {
                    camera.stopVideo()
                    Logger.log("CameraXBasic", "stop video")
                }
            }
            R.id.photo_switch -> {
                Logger.log("CameraXBasic", "click photo_switch $photoMode  $isRecording")
                // Switching to photo mode is refused with a toast while a recording is running.
                if (isRecording && activity != null) {
                    Toast.makeText(activity!!, getString(R.string.video_recording), Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                // If already in this mode, nothing is done and the camera is not re-initialised.
                if (photoMode) {
                    return
                }
                photoMode = true
                updateModeUi(photoMode)
                initCamera(false)
            }

            R.id.video_switch -> {
                Logger.log("CameraXBasic", "click video_switch $photoMode ")
                if (!photoMode) {
                    return
                }
                photoMode = false
                updateModeUi(photoMode)
                initCamera(false)
            }
        }
    }
}
