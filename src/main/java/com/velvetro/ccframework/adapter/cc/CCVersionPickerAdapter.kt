/*
 * Binds picker rows whose payload is a VersionRow. Each row shows the version's display name. Its
 * disclosure view shows a check icon in the success colour only when that version is selected, and
 * is hidden otherwise. A row comes from convertView when one is given and is inflated from
 * row_common otherwise.
 */
package com.velvetro.ccframework.adapter.cc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter
import com.velvetro.ccframework.ccapi.model.data.VersionRow

class CCVersionPickerAdapter(private val acHost: ACHostActivity) :
    CCRowDataBaseAdapter(acHost.layoutInflater) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var v = convertView
        val rowData: CCRowData = rows[position]
        // The row payload may be null, and a null VersionRow leaves the text null and hides the
        // disclosure.
        val versionRow = rowData.`object` as VersionRow?;
        if (v == null) {
            v = inflater.inflate(R.layout.row_common, null)
        }
        if (v != null) {
            val text = v.findViewById<View>(R.id.text) as TextView?
            if (text != null) text.setText(versionRow?.displayName)
            val disclosure = v.findViewById<View>(R.id.disclosure) as TextView?
            if (disclosure != null) {
                // Both branches set visibility, so a reused row that showed a check is hidden
                // again when it is bound to an unselected version.
                if (versionRow != null && versionRow.isSelected) {
                    disclosure.setTypeface(acHost.typefaceManager?.getTypefaceSafe("fontawesome"))
                    disclosure.setTextColor(
                        ContextCompat.getColor(
                            inflater.context,
                            R.color.success
                        )
                    )
                    disclosure.visibility = View.VISIBLE
                    val iconText: String = acHost.getIcon(ICONSET_FONTAWESOME, "fa-check")
                    disclosure.text = iconText
                } else {
                    disclosure.visibility = View.GONE
                }
            }
        }
        return v
    }

}
