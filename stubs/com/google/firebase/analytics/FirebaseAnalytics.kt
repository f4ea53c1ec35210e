// Stand-in for Firebase Analytics, which no reachable registry serves: it sends nothing and writes
// each call to android.util.Log under the tag FirebaseAnalytics.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        Log.i(TAG, "screen $screenName")
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event $name $params")
    }

    companion object {
        const val TAG = "FirebaseAnalytics"

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = FirebaseAnalytics()
    }
}
