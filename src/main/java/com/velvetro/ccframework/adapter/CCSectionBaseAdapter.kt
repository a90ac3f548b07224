/*
 * Lets a list mix header rows with ordinary rows: entries flagged as sections use a header layout
 * and cannot be selected, while other rows use a common row layout. getView inflates a layout only
 * when no recycled view is passed in. It then styles any disclosure view in the result as a
 * right-angle glyph.
 */
package com.velvetro.ccframework.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.ccframework.R

/**
 * Allows for section headers (e.g. A, B, C to split into sections)
 */
abstract class CCSectionBaseAdapter(protected var acHost: ACHostActivity) : CCRowDataBaseAdapter(acHost.layoutInflater) {

    /**
     * Reads rows directly, so a position outside the list throws. Sections map to 0 and rows to 1,
     * which stays inside the 0 until TYPE_COUNT range that the list view needs.
     */
    override fun getItemViewType(position: Int): Int {
        return if (!rows[position].isSection()) TYPE_ROW else TYPE_SECTION
    }

    /**
     * Header rows report themselves disabled, so taps on them are not handled as selections.
     */
    override fun isEnabled(position: Int): Boolean {
        return if (getItemViewType(position) != TYPE_SECTION) super.isEnabled(position) else false
    }

    override fun getViewTypeCount(): Int {
        return TYPE_COUNT
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var v: View? = convertView
        if (v == null) {
            v = getConvertView(position, v, parent)
        }
        // Recycled views pass through here too, so the glyph is set again on each bind. Layouts
        // without a disclosure view skip this step.
        if (v != null) {
            val disclosure = v.findViewById<TextView>(R.id.disclosure)
            if (disclosure != null) {
                val tf = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
                disclosure.setTypeface(tf)
                // ICONSET_FONTAWESOME is the icon set id used for the angle-right glyph
                val iconRef = acHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
                disclosure.setText( iconRef)
                val fg = ContextCompat.getColor(inflater.getContext(), R.color.primaryText)
                disclosure.setTextColor(fg)
                disclosure.visibility = View.VISIBLE
            }
        }
        return v
    }

    protected open fun getConvertView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var v = convertView
        val itype = getItemViewType(position)
        if (v == null) {
            v = if (itype != TYPE_SECTION)
                inflater.inflate(R.layout.row_common, null)
            else
                inflater.inflate(R.layout.ac_row_header_fat, null)
        }
        return v
    }

    /**
     * Rows added here are not announced to observers and appear once something notifies a data
     * change. A null title adds nothing, and the title's hash becomes the id.
     */
    fun addSection(s: String?) {
        if (s != null) {
            rows.add(CCRowData(s, s.hashCode(), true))
        }
    }

    fun addSection(s: String?, icon: String?) {
        if (s != null && icon != null) {
            val row = CCRowData(s, s.hashCode(), true)
            row.icon = icon
            rows.add(row)
        }
    }

    companion object {
        const val TYPE_ROW = 1
        const val TYPE_SECTION = 0
        const val TYPE_COUNT = TYPE_ROW + 1
    }
}
