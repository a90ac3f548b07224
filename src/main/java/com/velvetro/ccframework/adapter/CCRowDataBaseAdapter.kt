/*
 * Holds the list's CCRowData in one mutable list and answers the BaseAdapter queries from it.
 * setRowValues and clear replace the contents and notify observers so the attached view redraws. A
 * position out of range yields null, or id 0, instead of throwing.
 */
package com.velvetro.ccframework.adapter

import android.view.LayoutInflater
import android.widget.BaseAdapter

/**
 * Base class for adapting row data to list views
 */
abstract class CCRowDataBaseAdapter(val inflater: LayoutInflater) : BaseAdapter() {
    val rows = mutableListOf<CCRowData>()

    /**
     * Copies the entries, so later changes to the passed list do not show here.
     */
    open fun setRowValues( list: List<CCRowData>) {
        rows.clear()
        rows.addAll(list)
        notifyDataSetChanged();
    }

    override fun getCount(): Int = rows.size

    override fun getItem(position: Int): Any? =
        if (position >= 0 && position < rows.size) rows[position] else null

    override fun getItemId(position: Int): Long =
        if (position >= 0 && position < rows.size) rows[position].id.toLong() else 0

    fun getRowDataObject(position: Int): Any? =
        if (position >= 0 && position < rows.size) rows[position].`object` else null

    fun getRowData(position: Int): CCRowData? =
        if (position >= 0 && position < rows.size) rows[position] else null

    fun clear() {
        rows.clear()
        notifyDataSetChanged()
    }
}
