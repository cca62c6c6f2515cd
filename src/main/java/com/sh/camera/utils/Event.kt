/*
 * Sends one-parameter Firebase Analytics events: log puts the given value under the key from
 * Param's companion and logs it under this companion's event name, using the application context
 * from MyApplication.
 */
package com.sh.camera.utils

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.sh.camera.MyApplication

class Event: FirebaseAnalytics.Event() {
    companion object {
        private var eventName: String = "log_event"

        fun getEventName() = eventName

        /** Logs the analytics event with the value under the parameter name. */
        fun log(value: String) {
            val params = Bundle()
            params.putString(Param.getParamName(), value)
            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent(eventName, params)
        }
    }
}
