package com.sh.camera

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper

import com.sh.camera.activity.FloatService
import com.sh.camera.core.CameraUtils
import com.sh.camera.utils.BackgroundThread

import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import java.io.File

fun app(): Application = RuntimeEnvironment.getApplication()

fun grantPermissions() = shadowOf(app()).grantPermissions(*CameraUtils.PERMISSIONS_REQUIRED)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs what waits on BackgroundThread, then what it handed back to the main thread. */
fun idleBackground() {
    BackgroundThread.post(Runnable {})
    shadowOf(ShadowLooper.getAllLoopers().first { it.thread.name == "BackgroundThread" }).idle()
    idle()
}

/** Idles the main thread until the condition holds, for work of coroutines on other threads. */
fun idleUntil(condition: () -> Boolean) {
    repeat(300) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met")
}

/** A real FloatService that bindService hands to the app, as the system would. */
fun bindableFloatService(): FloatService {
    val service = Robolectric.buildService(FloatService::class.java).create().get()
    shadowOf(app()).setComponentNameAndServiceForBindService(ComponentName(app(), FloatService::class.java), service.onBind(null))
    return service
}

fun mediaFile(name: String, modified: Long = System.currentTimeMillis()): File {
    val file = File(CameraUtils.getOutputDirectory(app()), name)
    file.writeBytes(byteArrayOf(1, 2, 3))
    file.setLastModified(modified)
    return file
}

/** Every activity intent started since the last call, newest first. */
fun startedIntents(): List<Intent> = generateSequence { shadowOf(app()).nextStartedActivity }.toList()

/** A JPEG of the given size, as a camera or another app would write it. */
fun jpegBytes(width: Int, height: Int): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out)
    return out.toByteArray()
}

/** A camera frame that holds JPEG bytes, as the device's ImageReader hands it on. */
class JpegImage(private val bytes: ByteArray) : android.media.Image() {
    var closed = false
    override fun getFormat() = android.graphics.ImageFormat.JPEG
    override fun getWidth() = 0
    override fun getHeight() = 0
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun close() {
        closed = true
    }
    override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer() = java.nio.ByteBuffer.wrap(bytes)
    })
}

/** Camera2Imp's recording flag: Robolectric's camera cannot reach a device that records, so tests set it. */
val deviceRecording: java.lang.reflect.Field =
    com.sh.camera.core.Camera2Imp::class.java.getDeclaredField("isRecordingVideo").apply { isAccessible = true }
