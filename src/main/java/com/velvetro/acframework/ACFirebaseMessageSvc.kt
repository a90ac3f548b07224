/*
 * Relays each received push message as a local "ACNotify" broadcast. The broadcast's extras carry
 * the notification's title, body, color, icon and sound, plus the data payload's action, icon and
 * url. The LocalBroadcastManager is obtained in onCreate, so a message arriving while it is still
 * null is not broadcast. The other callbacks log the event and pass it to the superclass, and
 * onNewToken fetches the current token again and logs it.
 */
package com.velvetro.acframework

import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ACFirebaseMessageSvc : FirebaseMessagingService() {
    companion object {
        private const val TAG = "ACFirebaseMessageSvc"
    }

    init {
        Log.i(TAG, "ACFirebase service init");
    }

    /**
     * Stays null until onCreate runs.
     */
    var broadcaster: LocalBroadcastManager? = null

    override fun onCreate() {
        super.onCreate()
        this.broadcaster = LocalBroadcastManager.getInstance( this )
    }

    override fun onDeletedMessages() {
        Log.i( TAG, "onDeletedMessages" );
        super.onDeletedMessages()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            Log.i(TAG, "onMessageRecieved " + remoteMessage.notification?.body )

            val b = broadcaster
            if (b != null) {
                val notification = Intent("ACNotify")
                // Each extra is written in its own try, so one failing field does not stop the
                // rest. A missing notification section gives null extras.
                try{ notification.putExtra("title", remoteMessage.notification?.title); } catch( e: Exception ) { Log.e( TAG, e.message.toString()); }
                try{ notification.putExtra("message", remoteMessage.notification?.body); } catch( e: Exception ) { Log.e( TAG, e.message.toString()); }
                try{ notification.putExtra("color", remoteMessage.notification?.color); } catch( e: Exception ) { Log.e( TAG, e.message.toString()); }
                try{ notification.putExtra("icon", remoteMessage.notification?.icon); } catch( e: Exception ) { Log.e( TAG, e.message.toString()); }
                try{ notification.putExtra("sound", remoteMessage.notification?.sound); } catch( e: Exception ) { Log.e( TAG, e.message.toString()); }
                // The data payload's icon goes under data_icon, keeping it apart from the
                // notification's own icon key.
                try{ notification.putExtra("action", remoteMessage.data[ "action" ]); } catch( e: Exception ) { Log.e( TAG, e.message.toString()); }
                try{ notification.putExtra("data_icon", remoteMessage.data[ "icon" ]); } catch( e: Exception ) { Log.e( TAG, e.message.toString()); }
                try{ notification.putExtra("url", remoteMessage.data[ "url" ]); } catch( e: Exception ) { Log.e( TAG, e.message.toString()); }
                b.sendBroadcast( notification )
            }

            // This runs after broadcasting, and any exception in the whole method is logged and
            // swallowed.
            super.onMessageReceived(remoteMessage)
        }
        catch (e: Exception) {
            Log.e(TAG, e.message + " : Error MessageSvc.onMessageReceived" );
        }

    }

    override fun onMessageSent(msgId: String) {
        Log.i( TAG, "onMessageSent " + msgId );
        super.onMessageSent(msgId)
    }

    override fun onNewToken(tok: String) {
        try {
            val firebase = FirebaseMessaging.getInstance()
            // The token is requested again asynchronously. The listener only logs the result or
            // the failure, and tok itself is only passed to super.
            firebase.token.addOnCompleteListener({task ->
                if (task.isSuccessful) {
                    Log.i( TAG, "Firebase onNewToken: " + task.result );
                }
                else {
                    Log.e( TAG, "getToken failed", task.exception )
                }
            })
        }
        catch (ex: Exception) {
            Log.e(TAG, "onNewToken Exception: " + ex.message)
        }
        super.onNewToken(tok)
    }

    override fun onSendError(msgId: String, ex: Exception) {
        Log.e( TAG, "onSendError " + msgId + " " + ex );
        super.onSendError(msgId, ex)
    }
}
