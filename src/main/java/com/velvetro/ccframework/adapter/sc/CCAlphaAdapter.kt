package com.velvetro.ccframework.adapter.sc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter

/**
 * Variant of the CCSectionBaseAdapter for alphabetical indexing
 */
class CCAlphaAdapter : CCSectionBaseAdapter {
    constructor(host: ACHostActivity) : super(host)

    override fun setRowValues(srcRows: List<CCRowData>) {
        // build the list with a section row before each new first letter
        rows.clear()
        var fl: Char? = null
        for (sc_row in srcRows) {
            // A null or empty text yields a null letter, and a null letter produces a header row
            // with the text "null".
            val letter = sc_row.text?.firstOrNull()
            if (letter != fl) {
                fl = letter
                // Header rows take id 0 and the flag true, and positionOf looks for these section
                // flags.
                rows.add(CCRowData(fl.toString(), 0, true))
            }
            rows.add(sc_row)
        }

        this.notifyDataSetChanged()
    }

    override fun getView(
        i: Int, view: View?, viewGroup: ViewGroup
    ): View? {
        val tmp_view: View? = super.getView(i, view, viewGroup)

        if (tmp_view == null) {
            return null
        }

        val row = rows.get(i)

        val textView =
            tmp_view.findViewById<TextView?>(R.id.text)
        if (textView != null) {
            textView.setText(row!!.text)
        }

        val titleView = tmp_view.findViewById<TextView?>(R.id.title)
        if (titleView != null) {
            titleView.setText(row!!.text)
        }

        return tmp_view
    }

    fun positionOf(letter: String?): Int {
        if (letter == null) {
            return -1
        }

        var i = 0
        val ni = rows.size
        while (i < ni) {
            if (rows.get(i).isSection()) {
                // Returns the first header whose letter is at or after the requested one, ignoring
                // case. For example, with headers A, C and D, "B" returns the position of C, and
                // past the end it returns the row count.
                if (letter.compareTo(rows.get(i).text ?: "", true) <= 0) {
                    return i
                }
            }
            i++
        }

        return rows.size
    }

    companion object {
        const val TAG = "CCAlphaAdapter"
    }
}
