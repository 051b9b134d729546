package com.google.firebase.messaging

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.security.SecureRandom

/**
 * Stand-in for Firebase Messaging, a push service that cannot run here: it issues one random
 * token per install and keeps it in the app's preferences.
 */
class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() {
            val prefs = FirebaseApp.getInstance().applicationContext.getSharedPreferences("firebase_messaging_stub", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null) ?: ("stub:" + Base64.encodeToString(
                ByteArray(96).also { SecureRandom().nextBytes(it) },
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            )).also { prefs.edit().putString("token", it).apply() }
            return Task(token)
        }

    companion object {
        fun getInstance() = FirebaseMessaging()
    }
}
