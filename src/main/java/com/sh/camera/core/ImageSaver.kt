package com.sh.camera.core

import android.media.Image

import java.io.File
import java.io.FileOutputStream

/** Writes the JPEG bytes of an image to a file. */
internal class ImageSaver(private val image: Image, private val file: File) {

    /** The image is closed whether or not the write succeeds. */
    fun saveImage() {
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        try {
            FileOutputStream(file).use { it.write(bytes) }
        } finally {
            image.close()
        }
    }
}
