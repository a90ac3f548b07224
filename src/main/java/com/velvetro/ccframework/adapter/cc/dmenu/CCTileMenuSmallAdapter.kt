/*
 * Shows the elements of a menu's second section as a grid of small icon tiles. The constructor
 * fixes the element list once. The count, item and id methods read from that list, and getView
 * fills each tile's text view with an icon glyph, a typeface and an optional color taken from the
 * element's icon. The inflater comes from the host activity, and getView casts the inflater's
 * context back to CCHostActivity to look up the glyph.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.ccapi.model.view.CCAPISection

class CCTileMenuSmallAdapter : BaseAdapter {
    private var mElements: List<CCAPIElement>
    private val inflater: LayoutInflater

    constructor(
        menu: CCAPIMenu, ccHost: CCHostActivity
    ) : super() {
        inflater = ccHost.getLayoutInflater()

        // this small tile menu only shows the elements of the second section
        try {
            val sections: List<CCAPISection?>? = menu.sections
            // get(1) throws when the menu has fewer than two sections, and the catch below turns
            // that into an empty grid.
            val section = sections?.get(1)
            if (section != null) {
                mElements = section.elements ?: emptyList()
            } else {
                mElements = emptyList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mElements = ArrayList<CCAPIElement>()
        }
    }

    override fun getView(i: Int, view_in: View?, viewGroup: ViewGroup): View {
        val row = i

        // A new view inflates the layout, otherwise the given view is reused
        val view: View = view_in ?: inflater.inflate(R.layout.ac_grid_item_tile_small, null)

        // set text icon
        val grid_item_icon_text =
            view.findViewById<TextView>(R.id.grid_item_icon_text)
        val element = getElement(row)
        if (element != null) {
            val icon = element.icon
            // A tile only gets a glyph when the icon has both a name and a font name; otherwise
            // the view comes back as it was inflated or reused.
            if (icon != null && (icon.name != null)
                && (icon.font_name != null)
            ) {
                grid_item_icon_text.setText(
                    (inflater.context as CCHostActivity).getIcon(icon.iconset, icon.name)
                )
                grid_item_icon_text.setTypeface(icon.getTypeface(inflater.context))
                if (icon.color != null) {
                    grid_item_icon_text.setTextColor(Color.parseColor(icon.color))
                }
            }
        }

        return view
    }

    override fun getCount(): Int {
        return mElements.size
    }

    override fun getItem(i: Int): Any {
        return mElements.get(i)
    }

    override fun getItemId(i: Int): Long {
        val title = mElements.get(i).title
        // The id is the title's hash code, or 0 for a null title, so elements with the same title
        // get the same id.
        return (if (title != null) title.hashCode() else 0).toLong()
    }

    fun getElement(position: Int): CCAPIElement? {
        return mElements.get(position)
    }
}
