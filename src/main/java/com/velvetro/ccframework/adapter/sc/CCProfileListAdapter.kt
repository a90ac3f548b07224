/*
 * Shows health profile rows in a list. Each row reuses or inflates the common row layout and shows
 * the row's text, with a marker added for the user's own profile. The disclosure view gets a font
 * icon that flags profiles that are not complete.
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
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile

/**
 * Profile Row adapter
 */
class CCProfileListAdapter(
    inflater: LayoutInflater,
    val acHost: ACHostActivity
) : CCRowDataBaseAdapter(inflater)
{
    private var isSelfIndicator = "(Me)"

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View?
    {
        var vCopy = convertView

        val profileRow = this.rows[position]
        // The row's object must be an SCEHealthProfile or null, because any other type makes this
        // cast throw. A null object counts as neither self nor incomplete.
        val userProfile = profileRow.`object` as SCEHealthProfile?

        if (vCopy == null) {
            val inflater = this.inflater
            vCopy = inflater.inflate(R.layout.row_common, null)
        }
        if (vCopy != null) {
            val rowText: TextView? = vCopy.findViewById(R.id.text)
            if (rowText != null) {
                if (userProfile != null && userProfile.isSelf) {
                    rowText.text = "${rows[position].text} $isSelfIndicator"
                } else {
                    rowText.text = rows[position].text
                }
            }
            val disclosure: TextView? = vCopy.findViewById(R.id.disclosure)
            if (disclosure != null) {
                val mgr = acHost.typefaceManager
                // When the host has no typeface manager, the safe call yields null, so the
                // disclosure typeface is set to null.
                disclosure.typeface = mgr?.getTypefaceSafe("fontawesome")
                disclosure.setTextColor(ContextCompat.getColor(inflater.context, R.color.primaryText))
                disclosure.visibility = View.VISIBLE
                // Only a profile whose isComplete is false gets the exclamation icon. Complete
                // profiles and rows without a profile get the angle-right arrow.
                if (userProfile != null && !userProfile.isComplete) {
                    disclosure.text = acHost.getIcon(ICONSET_FONTAWESOME, "fa-exclamation-circle")
                } else {
                    disclosure.text = acHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
                }
            }
        }
        return vCopy
    }
}
