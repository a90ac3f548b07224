/*
 * Shows CFFacility rows in a ListView-style widget, each with its title, multi-line address,
 * optional distance and a disclosure icon. Rows are reused when the widget passes a convertView,
 * and inflated against the parent otherwise. Each getView call looks up the child views again and
 * rebinds all of them. updateList replaces the backing list and notifies the widget.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFFacility
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

class CFContactLocationAdapter(val ccHost: CCHostActivity) : BaseAdapter() {

    companion object {
        const val TAG = "CFFacilityAdapter"
    }

    private val list = mutableListOf<CFFacility>()

    override fun getView(position: Int, v: View?, root: ViewGroup?): View {

        // Passing root with attachToRoot false keeps the parent's layout params without adding the
        // row to it.
        val convertView = v ?: LayoutInflater
            .from(ccHost)
            .inflate(R.layout.cf_row_facility, root, false)

        val title = convertView.findViewById<TextView>(R.id.txtName)
        val address = convertView.findViewById<TextView>(R.id.txtAddress)
        val distance = convertView.findViewById<TextView>(R.id.txtDistance)
        val disclosure = convertView.findViewById<TextView>(R.id.disclosure)

        val f = list[position]

        title.text = f.title
        address.text = f.multilineAddress

        // Both branches set visibility because a recycled row may still carry the previous
        // facility's state; the distance string is shown as given.
        if (f.distance != null) {
            distance.text = f.distance
            distance.visibility = View.VISIBLE
        } else {
            distance.visibility = View.GONE
        }

        disclosure.run {
            typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            setTextColor(ContextCompat.getColor(ccHost, R.color.primaryText))
            visibility = View.VISIBLE
        }

        return convertView
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // A null title gives id 0, so every untitled facility shares that id.
        return list[position].title?.hashCode()?.toLong() ?: 0L
    }

    override fun getCount() = list.size

    fun getObject(position: Int) : CFFacility {
        return list[position]
    }

    fun updateList(newList: List<CFFacility>) {

        list.run {
            clear()
            addAll(newList)
        }

        notifyDataSetChanged()
    }
}
