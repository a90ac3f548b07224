package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velvetro.ccframework.R

/**
 * The letter strip beside an alphabetical list: one row per letter A to Z. getItem gives the
 * letter as a String, for CCAlphaAdapter.positionOf.
 */
class CCAlphaLetterAdapter(internal var inflater: LayoutInflater) : BaseAdapter() {

    /**
     * These are 26 one-letter strings, so position 0 is "A", position 2 is "C" and position 25 is
     * "Z".
     */
    private val letters = ('A'..'Z').map { it.toString() }

    override fun getCount(): Int {
        return letters.size
    }

    override fun getItem(position: Int): Any? {
        return letters[position]
    }

    /**
     * The letters never change, so the position also serves as a stable id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused when given. With attachToRoot false, the list attaches the row
        // itself.
        val view = convertView ?: inflater.inflate(R.layout.sc_row_alpha_letter, parent, false)

        val letterText = view.findViewById<View>(R.id.text) as TextView
        letterText.text = letters[position]

        return view
    }
}
