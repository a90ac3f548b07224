/*
 * Shows the host's notification list in an Android list view, one row per entry with an icon
 * glyph, title, message and relative time. At construction it registers a listener on that list
 * that invalidates the data set on every add or remove. Viewed-count changes are ignored. Row
 * order and positions come straight from the list, which is kept newest first.
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.R

class ACNotificationAdapter(val inflater: LayoutInflater, val host: ACHostActivity) : BaseAdapter() {

    companion object {
        private const val TAG = "ACNotificationAdapter"
    }
    val list: ACNotificaitonList = host.notificationList

    init {
        list.addListener(object : ACNotificaitonList.ACNotificationListener {
            override fun add(note: ACNotification) {
                notifyDataSetInvalidated()
            }

            override fun remove(note: ACNotification) {
                notifyDataSetInvalidated()
            }

            override fun viewedSizeChange() {
            }
        })
    }

    override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup?): View {
        // A recycled row is reused as is. Otherwise the row layout is inflated without a parent.
        val row = convertView ?: inflater.inflate(R.layout.ac_row_notification, null)
        val notificaiton = getNotificaiton(position)
        val view0: TextView = row.findViewById(R.id.icon) as TextView
        // The elvis operator checks only for null, so data_icon = "" hides a set icon: "" is
        // blank, and the row shows fa-envelope rather than the icon.
        val dataIcon = notificaiton.data_icon ?: notificaiton.icon
        if (dataIcon.isNullOrBlank()) {
            view0.setText(host.getIcon(ICONSET_FONTAWESOME, "fa-envelope"))
        } else {
            view0.setText(host.getIcon(ICONSET_FONTAWESOME, dataIcon))
        }
        // With no typefaceManager the safe call passes null, which leaves the default typeface.
        view0.setTypeface(host.typefaceManager?.getTypefaceSafe("fontawesome"))
        val view1: TextView = row.findViewById(R.id.title) as TextView
        view1.text = notificaiton.title
        val view2: TextView = row.findViewById(R.id.text) as TextView
        view2.text = notificaiton.message
        val view3: TextView = row.findViewById(R.id.time) as TextView
        val time = timestampToTimeAgoGMT(notificaiton.date)
        view3.text = time
        return row
    }

    fun getNotificaiton(position: Int): ACNotification = list.get(position)

    override fun getItem(position: Int): Any? = list.get(position)

    /**
     * The id comes from the title's hash, so two notifications with the same title get the same
     * id.
     */
    override fun getItemId(position: Int): Long = list[position].title.hashCode().toLong()

    override fun getCount(): Int = list.size

}
