/*
 * Shows first aid topics as a sectioned list in which life-threatening topics get a red warning
 * icon, and lets the list be narrowed by a search and restored afterwards. Each setter that gets a
 * non-null list adds a section header and appends that list's rows, so calling
 * setLifeThreateningList before setFullList puts that section first. After each append, superset
 * holds a snapshot of all current rows, and reset copies it back. subset holds only the full-list
 * rows and is what searchString searches.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.content.SCFirstAid

class CCFirstAidAdapter(host: ACHostActivity) : CCSectionBaseAdapter(host) {

    companion object {
        private val TAG = CCFirstAidAdapter::class.java.simpleName
    }

    /**
     * Set by searchString and cleared by reset.
     */
    private var showBadges: Boolean = false

    /**
     * Snapshot of rows taken after every append, which reset restores from.
     */
    private val superset = arrayListOf<CCRowData>()
    /**
     * Never cleared, so calling setFullList twice adds the same topics to it twice.
     */
    private val subset = arrayListOf<CCRowData>()

    /**
     * A null list leaves both rows and superset untouched.
     */
    private fun appendList(list: List<CCRowData>?) {
        list?.let {
            rows.addAll(it)
            superset.clear()
            superset.addAll(rows)
        }
    }

    /**
     * A null list adds neither the header nor any rows.
     */
    fun setLifeThreateningList(list: List<CCRowData>?) {
        list?.let {
            addSection(acHost.getString(R.string.list_header_life_threatening), "fa-exclamation-triangle")
            appendList(it)
        }
    }

    fun setFullList(list: List<CCRowData>?) {
        list?.let {
            addSection(acHost.getString(R.string.list_header_all_first_aid_topics))
            appendList(it)

            // Only the full list is copied here, so the search never sees the life-threatening
            // section's rows separately.
            for (i in 0 until it.size) {
                subset.add(it[i])
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val v = getConvertView(position, convertView, parent)
        val data = rows[position]

        v?.let {
            // Only the row_common layout carries R.id.text, so a null here means the view is a
            // section header.
            val textView = v.findViewById<TextView>(R.id.text)
            if (textView != null) {
                textView.text = data.text

                if (showBadges || !showBadges) {
                    // The cast throws if a row's object is neither null nor an SCFirstAid.
                    val obj = data.`object` as SCFirstAid?
                    if (obj?.isLifethreatening == true) {
                        v.findViewById<TextView>(R.id.disclosure)?.let {
                            it.typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
                            it.text = acHost.getIcon(ICONSET_FONTAWESOME, "fa-exclamation-triangle")
                            it.setTextColor(ContextCompat.getColor(inflater.context, R.color.danger))
                            it.visibility = View.VISIBLE
                        }
                    } else {
                        // Hides the icon explicitly, so a recycled row that showed a warning does
                        // not keep it.
                        v.findViewById<TextView>(R.id.disclosure)?.visibility = View.GONE
                    }
                }
            } else {
                // In the header layout, the row text goes into the title view instead.
                val titleView = v.findViewById<TextView>(R.id.title)
                if (titleView != null) {
                    titleView.text = data.text
                }
            }
        }
        return v
    }

    fun searchString(query: String) {
        if (!showBadges) {
            showBadges = true
        }
        // Passes the query, the full-list rows and the live rows list to ACSearch, then refreshes
        // the list.
        ACSearch().searchTopics(query, subset, rows)
        notifyDataSetChanged()
    }

    override fun getConvertView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewType = getItemViewType(position)
        return if (convertView != null) {
            convertView
        } else {
            when (viewType) {
                // View type 0 gets the bold header layout, and every other type gets the common
                // row.
                0 -> inflater.inflate(R.layout.ac_row_header_fat, null)
                else -> inflater.inflate(R.layout.row_common, null)
            }
        }
    }

    /**
     * Copies the superset snapshot back into rows, which removes any search result.
     */
    fun reset() {
        rows.clear()
        for (i in 0 until superset.size) {
            rows.add(superset[i])
        }
        if (showBadges) {
            showBadges = false
        }
        notifyDataSetChanged()
    }
}
