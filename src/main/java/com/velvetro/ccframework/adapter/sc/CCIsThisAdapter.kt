/*
 * Lists HTML-formatted detail strings, one per row, rendering the markup into styled text.
 * Positions double as item ids.
 */
package com.velvetro.ccframework.adapter.sc

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velvetro.ccframework.R

class CCIsThisAdapter(
    internal var inflater: LayoutInflater,
    val details: List<String>,
) : BaseAdapter() {

    override fun getCount(): Int {
        return details.size
    }

    override fun getItem(position: Int): Any? {
        return details[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view = convertView ?: inflater.inflate(R.layout.ac_row_isthis, null)

        // Throws if the layout lacks R.id.text or that view is not a TextView.
        val detailText = view.findViewById<View>(R.id.text) as TextView
        // From API 24 (N) on, fromHtml needs a mode flag. Legacy mode keeps the same block spacing
        // as the older one-argument call used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            detailText.text = Html.fromHtml(details[position], Html.FROM_HTML_MODE_LEGACY)
        } else {
            detailText.text = Html.fromHtml(details[position])
        }

        return view
    }
}
