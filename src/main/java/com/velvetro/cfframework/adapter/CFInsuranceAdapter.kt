/*
 * Feeds a BaseAdapter view with insurance entries. Each row inflates the lookup layout and shows
 * the entry's toString(). getObject is a typed form of getItem, and updateList replaces the
 * contents and notifies the view.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFInsurance

class CFInsuranceAdapter(val inflater: LayoutInflater): BaseAdapter() {

    val list: MutableList<CFInsurance> = arrayListOf()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled view is reused as it is, and only its text is set again.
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

    fun getObject(position: Int): CFInsurance {
        // The cast holds because list only accepts CFInsurance.
        return getItem(position) as CFInsurance
    }

    override fun getItemId(position: Int): Long {
        // A null code gives id 0, so every entry without a code shares that id.
        return if (list[position].code != null) list[position].code.hashCode().toLong() else 0L
    }

    fun updateList(newList: List<CFInsurance>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

}
