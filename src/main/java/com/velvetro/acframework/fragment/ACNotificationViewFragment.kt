/*
 * Shows the host's notification feed as a list and acts on taps. onCreateView builds
 * ACNotificationAdapter, sets the title and installs a click listener that opens the tapped
 * notification's URL or runs its action string. onResume marks every notification in the host's
 * list as viewed each time the screen returns.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACNotificationAdapter
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACOpenURLAction

open class ACNotificationViewFragment : ACBaseFragment() {

  /**
   * Assigned only in onCreateView and only when a host exists; the click listener is installed in
   * that same branch, so it never reads this field before it is set.
   */
  lateinit var adapter: ACNotificationAdapter

  companion object {
    const val SCREEN_VIEW_NAME = "ACNotificationView"
    private const val TAG = "ACNotificationViewFrag"
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    super.onCreateView(inflater, container, savedInstanceState)

    // Inflate the layout for this fragment
    Log.e(TAG, "Create Notification View")
    val v = inflater.inflate(R.layout.ac_frag_notification, container, false)
    val lv = v.findViewById<ListView>(R.id.list)

    val acHost = acHost
    if (acHost != null) {
      adapter = ACNotificationAdapter(inflater, acHost)
      lv.adapter = adapter
      acHost.setTitle("Notifications")

      lv.onItemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
          val notification = adapter.getNotificaiton(position)
          // A URL takes priority, and the action string is parsed into an ACAction only when there
          // is no URL. A notification with neither does nothing, but the analytics event below is
          // still logged.
          if (notification.url != null) {
            val action = ACOpenURLAction(acHost)
            action.url = notification.url
            action.execute()
          }
          else if (notification.action != null) {
            val customAction = ACAction(acHost)
            customAction.fromURLString(notification.action)
            customAction.subclassAction.execute()
          }
          acHost.firebaseEvent("select_from_notification_feed", "title" to notification.title, "message" to notification.message)
        }
      }
    }

    return v
  }

  override fun onResume() {
    super.onResume()
    val acHost = acHost
    if (acHost != null) {
      val notificationList = acHost.notificationList
      notificationList?.setAllViewed()
    }
  }

}
