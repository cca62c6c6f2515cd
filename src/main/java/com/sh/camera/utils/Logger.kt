/*
 * Wraps android.util.Log calls behind one switch; because isLoggingEnabled always returns false,
 * every method here drops its message.
 */
package com.sh.camera.utils

import android.util.Log

class Logger {
    companion object {
        val isLoggingEnabled get() = false

        /**
         * Inline, so the check expands into each caller; all five aliases below route to logDebug
         * or logError.
         */
        inline fun logDebug(tag: String, msg: String){
            if (isLoggingEnabled) {
                Log.d(tag, msg)
            }
        }

        inline fun logError(tag: String, msg: String){
            if (isLoggingEnabled) {
                Log.e(tag, msg)
            }
        }

        fun log(tag: String, msg: String) = logDebug(tag, msg)

        fun d(tag: String, msg: String) = logDebug(tag, msg)

        fun debug(tag: String, msg: String) = logDebug(tag, msg)

        fun e(tag: String, msg: String) = logError(tag, msg)

        fun error(tag: String, msg: String) = logError(tag, msg)
    }
}
