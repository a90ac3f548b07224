/*
 * Feeds a list of CFCity values to a ListView-style widget and shows each one's toString() text in
 * a single row layout. Callers replace the whole list through updateList, which then refreshes the
 * widget.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFCity

class CFCityAdapter (val inflater: LayoutInflater) : BaseAdapter() {

    val list = mutableListOf<CFCity>()

    override fun getView(position: Int, v: View?, root: ViewGroup?): View {
        var convertView = v
        // A recycled row is reused as it is; a new row is inflated, with no parent, only when
        // convertView is null.
        if (convertView == null) convertView = inflater.inflate(R.layout.cf_row_lookup, null)

        val txt = convertView!!.findViewById<TextView>(R.id.text)

        txt.text = getItem(position).toString()

        return convertView
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    fun getObject(position: Int) : CFCity {
        return getItem(position) as CFCity
    }

    override fun getItemId(position: Int): Long {
        // The id is the hash of the row's displayed text, so two cities with the same text get the
        // same id.
        return list[position].toString().hashCode().toLong()
    }

    override fun getCount() = list.size

    fun updateList(newList: List<CFCity>) {
        list.run {
            clear()
            addAll(newList)
        }

        notifyDataSetChanged()
    }
}
