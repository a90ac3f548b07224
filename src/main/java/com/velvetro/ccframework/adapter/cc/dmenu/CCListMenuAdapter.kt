/*
 * Renders a sectioned list menu whose rows come from getDynamicMenuRow, each carrying a title, a
 * row type and a rowTag. getConvertView reuses convertView only when its tag equals the row's
 * rowTag, and otherwise inflates the layout for that tag. getView then sets the title on every
 * row. For ROW items it also sets the subtitle, the font icon and the disclosure icon.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

open class CCListMenuAdapter(menu: CCAPIMenu, ccHost: CCHostActivity) :
    CCSectionMenuAdapter(menu, ccHost) {
    /**
     * Body of a list menu row
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = getConvertView(position, convertView)
        val dme = getDynamicMenuRow(position)
        val hdrText = dme?.rowTitle

        // Set Header title
        var text: TextView = view.findViewById(R.id.title)
        // Every layout that getConvertView picks needs a TextView with id title, and the row title
        // may be null.
        text.text = hdrText

        // Set element row data
        if (dme?.rowType === DynamicMenuRow.RowType.ROW) {
            // Rows of type ROW are expected to be CCAPIElement instances, since this cast is made
            // on them.
            val element = dme as CCAPIElement?

            // Text
            text = view.findViewById(R.id.sub_text)
            val subText: String? = element?.subtitle;
            if (subText != null) {
                text.text = subText
                text.visibility = View.VISIBLE
            } else {
                // Subtitle, icon and disclosure each set visibility in both branches, so a reused
                // row keeps nothing shown from its previous row.
                text.visibility = View.GONE
            }

            // Icon
            val icon = view.findViewById<TextView>(R.id.image)
            val iconDef = element?.icon
            // Icons need both name and font_name, and colours must be strings that
            // Color.parseColor accepts.
            if (iconDef != null && iconDef.name != null && iconDef.font_name != null) {
                icon.text = ccHost.getIcon(iconDef.iconset, iconDef.name)
                icon.typeface = iconDef.getTypeface(inflater.context)
                if (iconDef.color != null) {
                    icon.setTextColor(Color.parseColor(iconDef.color))
                }
                icon.visibility = View.VISIBLE
            } else {
                icon.visibility = View.GONE
            }

            // Disclosure
            val disclosure = view.findViewById<TextView>(R.id.disclosure)
            val disclosureDef = element?.disclosure
            if (disclosureDef != null && disclosureDef.name != null && disclosureDef.font_name != null) {
                disclosure.text = ccHost.getIcon(
                    disclosureDef.iconset,
                    disclosureDef.name
                )
                disclosure.typeface = disclosureDef.getTypeface(inflater.context)
                if (disclosureDef.color != null) {
                    disclosure.setTextColor(Color.parseColor(disclosureDef.color))
                }
                disclosure.visibility = View.VISIBLE
            } else {
                disclosure.visibility = View.GONE
            }
        }
        return view
    }

    @SuppressLint("InflateParams")
    private fun getConvertView(position: Int, convertView: View?): View {
        val dme = getDynamicMenuRow(position)
        var view: View? = convertView
        // Example: a convertView tagged "HL" offered for an "HC" row fails the tag check, so a
        // centered fat header is inflated and tagged "HC". "F" and "HC" share a layout but not a
        // tag, so they never reuse each other's views.
        if (view == null || convertView!!.tag != dme?.rowTag) { // Different view requested
            when (dme?.rowTag) {
                "R" -> {
                    view = inflater.inflate(R.layout.ac_row_section_menu, null)
                    view.tag = "R"
                }

                "F" -> {
                    view = inflater.inflate(R.layout.ac_row_header_fat_centered, null)
                    view.tag = "F"
                }

                "HL" -> {
                    view = inflater.inflate(R.layout.ac_row_header_fat, null)
                    view.tag = "HL"
                }

                "HC" -> {
                    view = inflater.inflate(R.layout.ac_row_header_fat_centered, null)
                    view.tag = "HC"
                }
            }
        }
        // Reached when rowTag matches none of the four tags. A mismatched convertView is then
        // returned as is, and with no convertView an untagged section-menu row is inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.ac_row_section_menu, null)
        }
        checkNotNull(view)
        return view
    }

    companion object {
        private const val TAG: String = "CCListMenuAdapter"
    }
}
