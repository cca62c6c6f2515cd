/*
 * Turns image files into display-ready bitmaps: loadOrientedBitmap reads the EXIF orientation tag,
 * converts it with toOrientationMatrix and applies the matrix to the decoded pixels, while
 * cropToCircle center-crops a bitmap to a square and masks it to a circle.
 */
package com.sh.camera.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.media.ThumbnailUtils

import androidx.exifinterface.media.ExifInterface

import java.io.File

abstract class ImageUtils {
    companion object {
        /**
         * Maps an EXIF orientation value to the transform that shows the image upright; 1 and any
         * unknown value leave the matrix as identity. Mirrored cases post a scale before the
         * rotation, e.g. 7 flips horizontally, then rotates 90 degrees.
         */
        fun toOrientationMatrix(orientation: Int): Matrix {
            val matrix = Matrix()
            when(orientation) {
                2 -> {
                    matrix.postScale(-1f, 1f)
                }
                3 -> {
                    matrix.postRotate(180f)
                }
                4 -> {
                    matrix.postScale(1f, -1f)
                }
                5 -> {
                    matrix.postScale(-1f, 1f)
                    matrix.postRotate(270f)
                }
                6 -> {
                    matrix.postRotate(90f)
                }
                7 -> {
                    matrix.postScale(-1f, 1f)
                    matrix.postRotate(90f)
                }
                8 ->
                    matrix.postRotate(270f)
            }
            return matrix
        }

        fun loadOrientedBitmap(file: File) : Bitmap?{
            if(!file.exists()) {
                return null
            }

            // A missing orientation tag falls back to NORMAL, so untagged files come out as stored.
            val matrix = toOrientationMatrix(
                ExifInterface(file.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)
            )
            // This decode only supplies the pixel size, and it returns null for files
            // BitmapFactory cannot read.
            val bounds = BitmapFactory.decodeFile(file.absolutePath) ?: return null
            val original = BitmapFactory.decodeFile(file.absolutePath)
            // The whole image is the source rectangle; for 90 or 270 degree rotations width and
            // height swap, e.g. 4000x3000 becomes 3000x4000.
            return Bitmap.createBitmap(
                original, 0, 0, bounds.width, bounds.height, matrix, true
            )
        }

        fun cropToCircle(bitmap: Bitmap, size: Int): Bitmap {
            val thumbnail = ThumbnailUtils.extractThumbnail(bitmap, size, size)
            val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val paint = Paint()
            paint.apply {
                color = Color.BLACK
            }
            Canvas(output).apply {
                drawARGB(0, 0, 0, 0)
                // The radius is half the size minus 8, leaving a transparent ring: size 100 gives
                // a circle of radius 42 centered at (50, 50).
                drawCircle(size / 2f, size / 2f, size / 2f - 8, paint)
                // This is set only after the circle is drawn, so SRC_IN keeps thumbnail pixels
                // solely where the circle's opaque pixels lie.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                drawBitmap(
                    thumbnail,
                    Rect(0, 0, size, size),
                    Rect(0, 0, size, size),
                    paint
                )
            }
            return output
        }
    }
}
