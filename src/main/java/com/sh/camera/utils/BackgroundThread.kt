package com.sh.camera.utils

import android.os.Handler
import android.os.HandlerThread

/** One worker thread that the app shares for work off the main thread. */
class BackgroundThread {
    companion object {
        private val handler by lazy {
            Handler(HandlerThread("BackgroundThread").apply { start() }.looper)
        }

        @JvmStatic
        fun post(runnable: Runnable) {
            handler.post(runnable)
        }
    }
}
