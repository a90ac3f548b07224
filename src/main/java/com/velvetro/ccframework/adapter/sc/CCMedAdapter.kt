/*
 * Lists medications by name, taking each row's object as an SCEMedication. Each row shows a
 * chevron icon styled through the host activity.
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
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEMedication

class CCMedAdapter(inflater: LayoutInflater, val acHost: ACHostActivity) : CCRowDataBaseAdapter(inflater) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // A null object gives a null med and therefore empty row text; an object of another type
        // makes the cast throw.
        val med = rows[position].`object` as SCEMedication?

        val v = convertView ?: inflater.inflate(R.layout.row_common, null)

        v.findViewById<TextView>(R.id.text)?.let {
            it.text = med?.name
        }

        // Reapplied on every call, so recycled views always end up with the visible chevron.
        v.findViewById<TextView>(R.id.disclosure)?.let {
            it.typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
            it.text = acHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            it.setTextColor(ContextCompat.getColor(inflater.context, R.color.primaryText))
            it.visibility = View.VISIBLE
        }

        return v
    }
}
