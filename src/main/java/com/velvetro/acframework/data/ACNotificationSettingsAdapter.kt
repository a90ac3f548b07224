/*
 * Adds a single "important notices" switch to the section-switch adapter. Its starting state comes
 * from the host's notificaitonsEnabled value. A tap on that switch opens the host's notification
 * settings instead of storing the new state. Other rows keep the parent's behaviour.
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

class ACNotificationSettingsAdapter(inflater: LayoutInflater, val host: ACHostActivity) : ACSectionSwitchAdapter(inflater, host) {

    companion object {
        protected const val IMPORTANT_KEY = "important"

        private const val TAG = "ACNotifSettingsAdapter"
    }

    init {
        val importantNotices = host.getString(R.string.important_notices)
        val notificaitonsEnabled = host.notificaitonsEnabled
        // The initial state mirrors host.notificaitonsEnabled at construction time and is not
        // refreshed afterwards.
        list.add(ACSwitchData(IMPORTANT_KEY, importantNotices, notificaitonsEnabled))
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val view = super.getView(position, convertView, parent)
        if (view != null) {
            val switch_widget = view.findViewById(R.id.switch_widget) as Switch
            val data = list.get(position)
            if (data is ACSwitchData) {
                // Repeats the parent's binding of title and checked state for this row.
                switch_widget.text = data.title
                switch_widget.isChecked = data.enable
                if (data.key == IMPORTANT_KEY) {
                    // This replaces the click listener the parent just set, so tapping the
                    // important switch never calls set() and its ACSwitchData.enable stays
                    // unchanged, even though the widget itself toggles.
                    switch_widget.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            host.gotoNotificationSettings()
                        }
                    })
                }
            }
        }
        return view
    }
}
