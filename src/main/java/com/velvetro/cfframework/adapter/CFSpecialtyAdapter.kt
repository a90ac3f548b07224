/*
 * Feeds a BaseAdapter view with specialty entries, one lookup-layout row each showing toString().
 * getObject casts getItem back to CFSpecialty, and updateList swaps the contents and notifies the
 * view.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFSpecialty

class CFSpecialtyAdapter(val inflater: LayoutInflater): BaseAdapter() {

    val list: MutableList<CFSpecialty> = arrayListOf()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Recycled views are kept; only their text is set again.
        val v = convertView ?: inflater.inflate(R.layout.cf_row_lookup, null)
        val txt = v.findViewById<TextView>(R.id.text)
        txt.text = getItem(position).toString()
        return v
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    fun getObject(position: Int): CFSpecialty {
        return getItem(position) as CFSpecialty
    }

    override fun getItemId(position: Int): Long {
        // The id is the hash of the code, so entries with equal codes get equal ids.
        return list[position].code.hashCode().toLong()
    }

    fun updateList(newList: List<CFSpecialty>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }
}
