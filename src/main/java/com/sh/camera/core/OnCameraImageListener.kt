package com.sh.camera.core

import java.io.File

interface OnCameraImageListener {
    fun onImageSaved(code: Int, file: File)
    fun onError(code: Int, message: String, cause: Throwable?, position: Int)
}
