package com.google.android.gms.tasks

/** Stand-in for Play services' Task (see FirebaseMessaging's stand-in): a result that is already there. */
class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = apply { listener.onSuccess(result) }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}
