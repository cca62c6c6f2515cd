package com.sh.camera.sharedprerence

/** Keeps the name of the process that the app runs in. */
class RuntimeCheck {
    companion object {
        var processName: String? = null
            private set

        @JvmStatic
        fun init(processName: String?) {
            this.processName = processName
        }
    }
}
