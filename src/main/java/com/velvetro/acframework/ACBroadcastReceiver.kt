/*
 * Turns a broadcast Intent's extras into an ACNotification and shows it as an alert through
 * ACShowAlertAction, but only when the host's notificationList accepts it. onReceive only forwards
 * to the companion processMessage, which can also be called directly with any Intent and host.
 * noteFromBundle reads the title, message, icon, data_icon, action and url extras. The alert gets
 * at most one "open now" button, built from url or else from action, plus a dismiss button and a
 * timeout of 4000.
 */
package com.velvetro.acframework

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACElementLayout
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACShowAlertAction

class ACBroadcastReceiver (val host: ACHostActivity) : BroadcastReceiver() {
    companion object {
        private const val TAG = "ACBroadcastReceiver"

        /**
         * Every exception is caught and logged, so a malformed Intent never reaches the caller. A
         * null Intent gives a null bundle, which noteFromBundle turns into a default note.
         */
        fun processMessage (intent: Intent?, host: ACHostActivity) {
            try {
                val ext = intent?.extras
                val n = noteFromBundle(ext)
                    if (n.isEmpty()) {
                        Log.e(TAG, "The Note from the broadcast event was empty");
                    }
                    else {
                        // The alert is built and shown only when add returns true; a false result
                        // drops the note without logging.
                        if (host.notificationList.add(n)) {
                            val ca = ACShowAlertAction(host);
                            val alert = ca.alert
                            alert.title = n.title;
                            alert.message = n.message;
                            // data_icon wins over icon, and the empty string is used when both are
                            // null.
                            alert.icon = n.data_icon ?: n.icon ?: ""
                            // url takes precedence: when both url and action are set, only the URL
                            // button is added.
                            if ( !n.url.isNullOrBlank()) {
                                alert.buttons.add(
                                    ACActionElement(host).apply {
                                        action = ACOpenURLAction( host ).apply { url = n.url }
                                        layout = ACElementLayout().apply {
                                            title = host.getString(R.string.open_now)
                                        }
                                    }
                                )
                            }
                            else if ( !n.action.isNullOrBlank() ) {
                                alert.buttons.add(
                                   ACActionElement( host ).apply{
                                       // The action string is parsed by a generic ACAction, and
                                       // its subclassAction is what the button runs.
                                       action = ACAction(host).apply{fromURLString(n.action)}.subclassAction
                                       layout = ACElementLayout().apply {
                                           title = host.getString( R.string.open_now)
                                       }
                                   }
                                )
                            }
                            alert.cancel_button_title = host.getString( R.string.dismiss )
                            alert.timeout = 4000
                            ca.execute()
                        }
                    }
            } catch (e: Exception) {
                Log.e(TAG, e.message.toString())
            }
        }

        /**
         * A null bundle leaves the note at its defaults. Missing title or message become empty
         * strings, while the other four fields stay null.
         */
        private fun noteFromBundle(ext: Bundle?): ACNotification {
            val n = ACNotification()
            if (ext != null) {
                n.title = ext.getString("title") ?: ""
                n.message = ext.getString("message") ?: ""
                n.icon = ext.getString("icon")
                n.data_icon = ext.getString("data_icon")
                n.action = ext.getString("action")
                n.url = ext.getString("url")
            }

            return n
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        processMessage(intent, host);
    }
}
