/*
 * Renders each row of the inherited rows list as a common list row showing the row's text with a
 * right-pointing Font Awesome chevron. The chevron's typeface and icon text come from the host
 * activity.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

class CCDosageAdapter(
    inflater: LayoutInflater,
    val host: CCHostActivity
) : CCRowDataBaseAdapter(inflater) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // A recycled view is reused as-is, so every field set below is reassigned on each call to
        // avoid showing a previous row's content.
        val v = convertView ?: inflater.inflate(R.layout.row_common, null)

        v.findViewById<TextView>(R.id.text)?.let {
            it.text = rows[position].text
        }

        // Visibility is forced to VISIBLE in case the layout or an earlier use hid the disclosure
        // view.
        v.findViewById<TextView>(R.id.disclosure)?.let {
            it.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            it.text = host.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            it.setTextColor(ContextCompat.getColor(inflater.context, R.color.primaryText))
            it.visibility = View.VISIBLE
        }

        return v
    }

}
