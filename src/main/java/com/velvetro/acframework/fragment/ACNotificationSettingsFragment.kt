/*
 * Shows the notification settings screen: onCreateView inflates a layout that holds a list and
 * fills that list from an ACNotificationSettingsAdapter built with the inflater and the host.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACNotificationSettingsAdapter

class ACNotificationSettingsFragment : ACBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.ac_frag_notification_settings, container, false)
        val lv = v.findViewById<ListView>(R.id.list)

        val acHost = acHost
        // Without a host the list gets no adapter and stays empty.
        if (acHost != null) {
            val adapter = ACNotificationSettingsAdapter(inflater, acHost)
            lv.adapter = adapter
        }

        return v
    }

}
