/*
 * Supplies the bundle key under which Event.log stores its value.
 */
package com.sh.camera.utils

import com.google.firebase.analytics.FirebaseAnalytics

class Param: FirebaseAnalytics.Param() {
    companion object {
        private var paramName: String = "log_name"

        fun getParamName() = paramName
    }
}
