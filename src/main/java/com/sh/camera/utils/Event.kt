package com.sh.camera.utils

import com.google.firebase.analytics.FirebaseAnalytics

class Event: FirebaseAnalytics.Event() {
    companion object {
        /**
         * Private and never reassigned here, so getEventName always returns "log_event".
         */
        private var eventName: String = "log_event"

        fun getEventName() = eventName
    }
}
