/*
 * Turns a list of symptoms into list rows and draws them, optionally grouped under colored
 * headings by urgency level. setSymptoms builds the rows, adding a heading row whose object is a
 * String each time the level changes, and passes them to setRowValues. getView tells the two kinds
 * of row apart by the type of the row object. It picks a heading's color by comparing its text
 * with the same three string resources used to build it, so both methods must keep using the same
 * resources.
 */
package com.velvetro.ccframework.adapter.sc

import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom

class CCSymptomAdapter(
    inflater: LayoutInflater,
    val host: ACHostActivity
) : CCRowDataBaseAdapter(inflater)
{
    companion object {
        const val TAG = "CCSymptomAdapter"
    }
    fun setSymptoms(
        symptoms: MutableList<SCESymptom>,
        showHeaders: Boolean
    ) {
        val list: MutableList<CCRowData> = mutableListOf()
        // 1. add symptom
        //     if heading group is different than this one, add a new heading row with appropr heading t ext
        var prevScaryLevel = -1
        symptoms.forEach {
            if (showHeaders) {
                // Symptoms keep the order given and are not sorted. A level that comes back after
                // another gets a second heading: for example, levels A, A, B, A give headings
                // before the first, third and fourth symptoms.
                if (it.scaryLevel != prevScaryLevel) {
                    // LEVEL_NOT_SCARY: care at home, LEVEL_MAYBE_SCARY: get help soon, anything
                    // else: get help now
                    val headingText = when (it.scaryLevel) {
                        SCESymptom.LEVEL_NOT_SCARY -> host.getString(R.string.header_care_at_home_if)
                        SCESymptom.LEVEL_MAYBE_SCARY -> host.getString(R.string.header_get_help_soon_if)
                        else -> host.getString(R.string.header_get_help_now_if)
                    }
                    // A heading row uses the hash of its text as id and passes true as the third
                    // argument, which symptom rows leave out. The text is also stored as the
                    // object, so getView can recognize the row as a String.
                    val headingRow = CCRowData(headingText, headingText.hashCode(), true)
                    headingRow.`object` = headingText
                    list.add(headingRow)
                    prevScaryLevel = it.scaryLevel
                }
            }
            // A symptom with a null id gets id 0.
            val row = CCRowData(it.text, it.id?.hashCode() ?: 0)
            row.`object` = it
            list.add(row)
        }
        // The heading and symptom rows are handed over in the order they were built.
        setRowValues(list)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) : View?
    {
        val rowData = rows[position]
        // The object decides how the row is drawn: an SCESymptom, a String heading, or anything
        // else. In the last case the reused or inflated view is returned unchanged.
        val obj = rowData.`object`
        var vCopy = convertView
        if (vCopy == null) {
            vCopy = inflater.inflate(R.layout.ac_row_symptom, null)
        }
        if (vCopy != null) {
            val rowText = vCopy.findViewById<TextView>(R.id.text)
            val rowColorIndicator = vCopy.findViewById<View>(R.id.color_indicator)
            val rowIcon = vCopy.findViewById<TextView>(R.id.icon)

            if (obj is SCESymptom) {
                val symptom = obj
                // Text color, alignment, typeface and background are set in both branches, and the
                // icon's visibility too. A reused view may last have shown the other kind of row,
                // and this resets it.
                rowText.setText(HtmlCompat.fromHtml(symptom.text, HtmlCompat.FROM_HTML_MODE_LEGACY))
                rowText.setTextColor(ContextCompat.getColor(host, R.color.contentText))
                rowText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START)
                rowText.setTypeface(null, Typeface.NORMAL)
                rowText.setBackgroundColor(Color.TRANSPARENT)

                rowIcon.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                rowIcon.text = host.getIcon(ICONSET_FONTAWESOME, "fa-check-circle-o")
                rowIcon.visibility = View.VISIBLE

                // Same level mapping as the headings: LEVEL_NOT_SCARY is success, LEVEL_MAYBE_SCARY is
                // warning, any other level is danger.
                when (symptom.scaryLevel) {
                    SCESymptom.LEVEL_NOT_SCARY -> {
                        rowColorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.success))
                    }
                    SCESymptom.LEVEL_MAYBE_SCARY -> {
                        rowColorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.warning))
                    }
                    else -> {
                        rowColorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.danger))
                    }
                }
            }
            else if (obj is String) { // scary level header
                rowText.setText(obj)
                rowText.setTextColor(ContextCompat.getColor(host, R.color.contentBackground))
                rowText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
                rowText.setTypeface(null, Typeface.BOLD)
                rowIcon.visibility = View.GONE

                // The heading color comes from matching the text against the resources used in
                // setSymptoms. Any text that matches neither resource, including the get-help-now
                // heading, is drawn in the danger color.
                if (obj == host.getString(R.string.header_get_help_soon_if)) {
                    rowText.setBackgroundColor(ContextCompat.getColor(host, R.color.warning))
                    rowColorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.warning))

                } else if (obj == host.getString(R.string.header_care_at_home_if)) {
                    rowText.setBackgroundColor(ContextCompat.getColor(host, R.color.success))
                    rowColorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.success))
                } else {
                    Log.e(TAG, "SETTING RED")
                    rowText.setBackgroundColor(ContextCompat.getColor(host, R.color.danger))
                    rowColorIndicator.setBackgroundColor(ContextCompat.getColor(host, R.color.danger))
                    Log.e(TAG, "RED SET")
                }
            }
        }
        return vCopy
    }
}
