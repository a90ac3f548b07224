/*
 * Builds each hero row view. The item's layout title goes into one text view. The item's icon, if
 * it has one, is drawn as a glyph in a second text view, with its glyph, typeface and colour all
 * taken from that icon.
 */
package com.velvetro.acframework.data

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

class ACHeroListAdapter(inflater: LayoutInflater) : ACActionElementAdapter(inflater) {
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var mView = view
        if (mView == null) {
            mView = inflater!!.inflate(R.layout.ac_row_hero, null)
        }
        val textView = mView!!.findViewById<TextView>(R.id.text)
        val faImage = mView.findViewById<TextView>(R.id.fa_image)
        val item = getACActionElement(position)
        val faImageIcon = item?.layout?.icon
        item?.let {
            textView.text = it.layout?.title
            if (faImageIcon != null) {
                // The inflater's context must be an ACHostActivity, and HTMLColor must be set and
                // accepted by Color.parseColor, or this throws.
                faImage.text = (inflater!!.context as ACHostActivity).getIcon(
                    faImageIcon.iconset,
                    faImageIcon.name
                    ?: ""
                )
                faImage.typeface = faImageIcon.getTypeface(inflater!!.context)
                faImage.setTextColor(Color.parseColor(faImageIcon.HTMLColor!!))
            } else {
                // Cleared because a reused view may still show an earlier row's glyph.
                faImage.text = ""
            }
            faImage.visibility = View.VISIBLE
        }
        return mView
    }
}
