// Stand-in for Firebase Cloud Messaging's RemoteMessage: a data message's keys and values, and the
// notification part a message may carry (data messages have none).
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification
}
