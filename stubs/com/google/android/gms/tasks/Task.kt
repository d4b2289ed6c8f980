// Stand-in for Google Play services' Task (play-services-tasks does not resolve here): the outcome of
// a call that the Firebase stand-in completes at once, handed to each listener as it is added.
package com.google.android.gms.tasks

class Task<T>(val result: T?) {
    val isSuccessful: Boolean get() = true

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
