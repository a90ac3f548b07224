/*
 * Shows a list of topic rows filtered by a search query, each with a chevron disclosure icon.
 * setRows stores the full list in superset without changing rows or notifying. Visible rows only
 * change when searchTopics hands the query, superset and the live rows list to ACSearch and then
 * refreshes the list.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter

class CCKeywordAdapter(inflater: LayoutInflater, val acHost: ACHostActivity) : CCRowDataBaseAdapter(inflater) {

    companion object {
        private val TAG = CCKeywordAdapter::class.java.simpleName
    }

    private val superset = arrayListOf<CCRowData>()

    /**
     * Replaces the searchable list; the displayed rows stay as they were until the next
     * searchTopics call.
     */
    fun setRows(titleRows: List<CCRowData>) {
        superset.clear()
        superset.addAll(titleRows)
    }

    fun searchTopics(query: String) {
        ACSearch().searchTopics(query, superset, rows)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Recycled views get every field below reassigned so no stale content remains.
        val v = convertView ?: inflater.inflate(R.layout.row_common, null)

        v.findViewById<TextView>(R.id.text)?.let {
            it.text = rows[position].text
        }

        v.findViewById<TextView>(R.id.disclosure)?.let {
            it.typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
            it.text = acHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            it.setTextColor(ContextCompat.getColor(inflater.context, R.color.primaryText))
            it.visibility = View.VISIBLE
        }

        return v
    }
}
