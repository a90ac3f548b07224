/*
 * Builds and draws the symptom checker's topic list. setRowValues appends the topics and puts a
 * prompt first when an encounter is given. It then adds an "other body areas" heading, records
 * that heading's index in otherBodyAreasDividerPosition, and appends the skin and other-symptoms
 * rows. getView takes a view from getConvertView, which picks a layout by view type, and writes
 * the row text into it.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter

/**
 * Symptom checker Topic adapter
 *
 * Set the topics for the encounter.
 */
class CCTopicListAdapter(
    host: ACHostActivity
) : CCSectionBaseAdapter(host)
{
    /**
     * position of the "or consider other body areas" header row
     */
    var otherBodyAreasDividerPosition: Int = 0
        private set

    /**
     * The cast runs during construction, so the host must be a CCHostActivity or creating the
     * adapter throws.
     */
    private var ccHost: CCHostActivity = host as CCHostActivity

    /**
     * Set topic rows.
     *
     * Topic rows are:
     *   - 1 or more common topics
     *   - A header for other body areas
     *   - suggested body areas
     *
     * @param rows Topic rows
     */
    fun setRowValues(
        rows: List<CCRowData>,
        category: String,
        encounter: SCEEncounter?
    ) {
        // Appends to any rows already held. The prompt inserted below then shifts every topic down
        // by one.
        this.rows.addAll(rows)
        if (encounter != null) {
            this.rows.add(0, CCRowData(ccHost.getFlexibleString(R.array.with_context_select_most_concerning_symptom, encounter), 0, true))
        }
        // add header for other body areas
        this.rows.add(this.rows.size, CCRowData(acHost.getString(R.string.list_header_or_consider_other_body_areas), 0, true))
        // leave a mark
        otherBodyAreasDividerPosition = this.rows.size - 1

        // Example: three topics with an encounter give the prompt at 0, the topics at 1 to 3 and
        // the divider at 4. A category equal to the skin label skips only the skin row, so the
        // list ends with the other-symptoms row.
        if (category != acHost.getString(R.string.list_row_skin)) {
            this.rows.add(this.rows.size, CCRowData(acHost.getString(R.string.list_row_skin), 0, false))
        }
        if (category != acHost.getString(R.string.list_row_other_symptoms)) {
            this.rows.add(this.rows.size, CCRowData(acHost.getString(R.string.list_row_other_symptoms), 0, false))
        }
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View? {
        var rowView = getConvertView(position, convertView, parent)
        super.getView(position, rowView, parent)
        if (rowView != null) {
            val row = this.rows?.get(position) as CCRowData
            // Both the text view and the title view get the row text, so this works for either
            // inflated layout.
            val text_view: TextView? = rowView.findViewById(R.id.text)
            if (text_view != null) {
                val text = row.text
                text_view.text = text
            }

            val title_view: TextView? = rowView.findViewById(R.id.title)
            if (title_view != null) {
                val text = row.text
                title_view.text = text
            }
        }
        return rowView
    }

    /**
     * Create custom row views
     */
    override fun getConvertView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ) : View?
    {
        var vCopy = convertView

        // View type 0 gets the centered header layout, and every other type gets the common row
        // layout.
        val type = getItemViewType(position)

        if (vCopy == null) {
            if (type != 0) {
                vCopy = inflater.inflate(R.layout.row_common, null)
            } else {
                vCopy = inflater.inflate(R.layout.ac_row_header_fat_centered, null)
            }
        }
        return vCopy
    }
}
