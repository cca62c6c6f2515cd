package com.sh.camera.core

import java.io.File

interface OnCameraVideoListener {
    fun onStartVideo(code: Int)
    fun onVideoSaved(code: Int, file: File)
    fun onError(code: Int, message: String, cause: Throwable?, position: Int)
}
