/*
 * Posted by Camera2Imp for each ready JPEG: hands the reader's next image and camera.picFile to
 * ImageSaver, then reports that file.
 */
package com.sh.camera.core

import android.media.ImageReader

internal class ImageSaveTask(
    private val camera: Camera2Imp,
    private val reader: ImageReader
) : Runnable {

    override fun run() {
        val image = reader.acquireNextImage()
        val folder = camera.picFile
        val saver = ImageSaver(image, folder)
        saver.saveImage()
        camera.onCamera2ImageListener?.onImageSaved(folder)
    }

}
