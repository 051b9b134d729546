package com.google.firebase

import android.content.Context

/** Stand-in for Firebase's app object, a push service that cannot run here: it only keeps the context. */
class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile private var default: FirebaseApp? = null

        fun initializeApp(context: Context): FirebaseApp? =
            default ?: FirebaseApp(context.applicationContext).also { default = it }

        fun getInstance(): FirebaseApp = default ?: error("FirebaseApp is not initialized")
    }
}
