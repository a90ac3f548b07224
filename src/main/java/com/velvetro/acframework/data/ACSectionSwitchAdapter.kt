/*
 * Callers fill the public list through addSection() and by adding ACSwitchData entries directly.
 * The adapter then renders each entry by type. getView inflates a header or switch layout, binds
 * the text, and for switches sets a click handler that writes the new checked state back through
 * set(). Because the switch key is stored as the widget's tag, the handler can find its data
 * without a position. Header rows report as disabled, so only switches respond to touch.
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Switch
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

/*
 * Adapter with two row types: section headers (String items) and switches (ACSwitchData items).
 */
open class ACSectionSwitchAdapter(val inflater: LayoutInflater, val acHost: ACHostActivity) : BaseAdapter() {

    companion object {
        private const val TAG = "ACSectionSwtichAdapt"
        const val TYPE_SECTION = 0
        const val TYPE_SWITCH = 1
        /**
         * Two view types, so the framework keeps header and switch rows apart when recycling.
         */
        const val TYPES_COUNT = TYPE_SWITCH + 1
    }

    val list: MutableList<Any> = mutableListOf()

    /**
     * Every ACSwitchData with a matching key is updated, duplicates included. The adapter is not
     * notified, so visible rows refresh only when redrawn.
     */
    fun set(key: String, value: Boolean) {
        list.forEach {
            if (it is ACSwitchData) {
                if (it.key == key) {
                    it.enable = value
                }
            }
        }
    }

    override fun getItem(position: Int): Any? = list[position]

    override fun getItemId(position: Int): Long {
        val item = list[position]
        if (item is String) {
            return item.hashCode().toLong()
        } else if (item is ACSwitchData) {
            // Numeric keys become the id directly: "42" gives 42, while "important" falls back to
            // its string hash.
            return item.key.toLongOrNull() ?: item.key.hashCode().toLong()
        } else {
            // Items that are neither String nor ACSwitchData all share id 0.
            return 0
        }
    }

    override fun getCount(): Int = list.size

    override fun getViewTypeCount(): Int = TYPES_COUNT

    /**
     * Any item that is not a String counts as a switch row, even if it is not an ACSwitchData.
     */
    override fun getItemViewType(position: Int): Int = if (list[position] is String) TYPE_SECTION else TYPE_SWITCH

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var track = convertView
        if (track == null) {
            // Inflation happens only when no recycled view is given. Reuse relies on the framework
            // passing back a view of the same type.
            track = getConvertView(position, track)
        }
        if (track != null) {
            val item = getItem(position)
            if (item is String) {
                var title = track.findViewById(R.id.title) as TextView
                title.text = item
            } else {
                if (item is ACSwitchData) {
                    val switch_widget = track.findViewById(R.id.switch_widget) as Switch
                    switch_widget.isChecked = item.enable
                    switch_widget.text = item.title
                    switch_widget.tag = item.key
                    track.tag = item.key
                    switch_widget.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            if (view is Switch) {
                                set(view.tag as? String ?: "", view.isChecked)
                            }
                        }
                    })
                }
            }
        }
        return track
    }

    /**
     * A non-null view passed in is returned unchanged. Only a null one is replaced with a freshly
     * inflated layout for the row's type.
     */
    fun getConvertView(position: Int, track: View?): View? {
        var track1 = track
        val item = getItemViewType(position)
        if (track1 == null) {
            if (item != TYPE_SECTION) {
                track1 = inflater.inflate(R.layout.ac_row_switch, null)
            } else {
                track1 = inflater.inflate(R.layout.ac_row_header_fat_centered, null)
            }
        }
        return track1
    }

    /**
     * A null section title is dropped silently, so positions shift by one compared with the
     * non-null case.
     */
    fun addSection(sectionText: String?) {
        if (sectionText != null) {
            list.add(sectionText)
        }
    }

    /**
     * Section headers always report disabled. Switch rows defer to BaseAdapter.
     */
    override fun isEnabled(position: Int): Boolean {
        val itemViewType = getItemViewType(position)
        if (itemViewType != TYPE_SECTION) {
            return super.isEnabled(position)
        } else {
            return false
        }
    }


}
