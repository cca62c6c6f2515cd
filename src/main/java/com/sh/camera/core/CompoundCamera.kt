package com.sh.camera.core

import android.content.Context

import androidx.camera.core.CameraX
import androidx.lifecycle.LifecycleOwner

import java.io.File

/**
 * The camera screen's camera. It drives Camera2Imp for photos and videos, and hands its results
 * on to the screen's listeners with code 0. One Camera2 session serves both modes, so the mode
 * (isImage) and the lifecycle owner, which a CameraX engine would bind to, change nothing here.
 */
class CompoundCamera {
    internal val camera2 = Camera2Imp.newInstance()

    /** Whether the camera is to be opened again, before the first open or after an error. */
    fun needInit(isImage: Boolean) = camera2.needInit()

    fun initCamera(
        textureView: AutoFitTextureView,
        lensFacing: CameraX.LensFacing,
        owner: LifecycleOwner,
        context: Context,
        isImage: Boolean
    ) {
        camera2.initCamera(textureView, context, lensFacing == CameraX.LensFacing.FRONT)
    }

    fun setOnImageListener(listener: OnCameraImageListener) {
        camera2.onCamera2ImageListener = object : Camera2Imp.OnImageListener {
            override fun onImageSaved(file: File) = listener.onImageSaved(0, file)

            override fun onError(message: String, cause: Throwable?, errorCode: Int) =
                listener.onError(errorCode, message, cause, 0)
        }
    }

    fun setOnVideoListener(listener: OnCameraVideoListener) {
        camera2.onCamera2VideoListener = object : Camera2Imp.OnVideoListener {
            override fun onStartVideo() = listener.onStartVideo(0)

            override fun onVideoSaved(file: File) = listener.onVideoSaved(0, file)

            override fun onError(message: String, cause: Throwable?, errorCode: Int) =
                listener.onError(errorCode, message, cause, 0)
        }
    }

    fun takePicture() = camera2.takePic()

    fun takeVideo() = camera2.startRecorder()

    fun stopVideo() = camera2.stopRecorder()

    fun destroy() = camera2.destroy()

    /** False: this camera drives Camera2, not CameraX. */
    fun isCamerax() = false
}
