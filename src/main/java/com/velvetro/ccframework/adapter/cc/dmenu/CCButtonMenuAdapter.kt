/*
 * Renders a sectioned button menu whose items are section headers, footers or CCAPIElement
 * buttons. getView picks a layout for each item through getConvertView, then fills it. A button
 * row gets a title on one or two lines depending on its subtitle, and an optional font icon. The
 * icon's background comes from an API image, then a parsed colour, then the primary colour, in
 * that order of preference. convertView is never reused, so every call inflates a new row.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

class CCButtonMenuAdapter : CCSectionMenuAdapter {
    /**
     * Constructor
     * @param menu      The dynamic menu
     * @param ccHost    The context
     */
    constructor(menu: CCAPIMenu, ccHost: CCHostActivity) : super(menu, ccHost)

    /**
     * Constructor
     * @param aElements The list of elements
     * @param ccHost    The context
     */
    constructor(aElements: List<CCAPIElement>?, ccHost: CCHostActivity) : super(
        CCAPIMenu(),
        ccHost
    ) {
        this.ccHost = ccHost
        // Builds the menu from a plain element list instead of a CCAPIMenu. The super call gets an
        // empty menu, then objects is replaced with a new list holding the given elements in
        // order, and a null list leaves it empty.
        objects = ArrayList()
        if (aElements != null) {
            for (ccAPIElement in aElements) {
                objects.add(ccAPIElement)
            }
        }
    }

    /**
     * Body of a button menu row
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = getConvertView(position)
        val obj = getItem(position)
        // Headers and footers only set the one-line text of the header layout, and items of any
        // other type are returned unfilled.
        if (obj is SectionHeader || obj is SectionFooter) {
            val text: TextView? = view.findViewById(R.id.row_btn_text_one_line)
            text?.text = if (obj is SectionHeader) {
                obj.hdr_title
            } else if (obj is SectionFooter) {
                obj.ftr_title
            } else {
                ""
            }
        } else if (obj is CCAPIElement) {
            val iconText = view.findViewById<TextView>(R.id.row_btn_icon_text)
            val iconImage = view.findViewById<ImageView>(R.id.row_btn_icon_img)

            // Text
            val textOneLine = view.findViewById<LinearLayout>(R.id.row_btn_text_container_one_line)
            val textTwoLines = view.findViewById<LinearLayout>(R.id.row_btn_text_container_two_lines)
            var title: TextView

            // Any non-null subtitle switches the row to the two-line container, and the unused
            // container is set GONE.
            if (obj.subtitle != null) {
                Log.e(TAG, "Should be adding subtext: " + obj.subtitle)
                textOneLine.visibility = View.GONE
                textTwoLines.visibility = View.VISIBLE
                title = view.findViewById(R.id.row_btn_text_two_lines)
                val subtext = view.findViewById<TextView>(R.id.row_btn_subtext_two_lines)
                subtext.text = obj.subtitle
            } else {
                textOneLine.visibility = View.VISIBLE
                textTwoLines.visibility = View.GONE
                title = view.findViewById(R.id.row_btn_text_one_line)
            }
            title.text = obj.title

            // icon
            val iconDef = obj.icon
            // The icon is drawn only when name and font_name are both set. The glyph is looked up
            // through the inflater's context, which must be a CCHostActivity or the cast throws,
            // and color must be a form Color.parseColor accepts.
            if (iconDef != null && iconDef.name != null && iconDef.font_name != null) {
                iconText.visibility = View.VISIBLE
                iconText.text = (inflater.context as CCHostActivity).getIcon(
                    iconDef.iconset,
                    iconDef.name
                )
                iconText.typeface = iconDef.getTypeface(ccHost)
                if (iconDef.color != null) {
                    iconText.setTextColor(Color.parseColor(iconDef.color))
                }
            }

            // Background
            if (obj.bg_img_def != null) {  // Show IMAGE to back icon
                iconImage.visibility = View.VISIBLE
                iconText.setBackgroundColor(ContextCompat.getColor(ccHost, R.color.transparent))
                // A background image without an iid is requested under id "0". The icon text turns
                // transparent so the image shows through. Only an explicit false result paints the
                // primary colour, so a null result from a missing apiContentProvider leaves the
                // background transparent.
                val id: String = obj.bg_img_def?.iid?.toString() ?: "0"
                val success = ccHost.apiContentProvider?.setApiDrawable(id, iconImage)
                if (success == false) {
                    // If the image fails to load, use solid primary color instead of transparent
                    iconText.setBackgroundColor(ContextCompat.getColor(ccHost, R.color.primary))
                }
            } else if (obj.bg_color != null) {  // Show solid color background for icon
                iconText.visibility = View.VISIBLE
                iconText.setBackgroundColor(Color.parseColor(obj.bg_color))
            } else { // No background, show icon on primary color
                iconText.visibility = View.VISIBLE
                iconText.setBackgroundColor(ContextCompat.getColor(ccHost, R.color.primary))
            }
        }
        return view
    }

    /**
     * Chooses the layout by item type and always inflates a fresh view. Unknown types fall back to
     * the button row layout after logging an error.
     */
    private fun getConvertView(position: Int): View {
        val obj = getItem(position)
        return if (obj is SectionHeader || obj is SectionFooter) {
            inflater.inflate(R.layout.ac_row_button_menu_header, null)
        } else if (obj is CCAPIElement) {
            inflater.inflate(R.layout.ac_row_button_menu, null)
        } else {
            Log.e(TAG, "getConvertView():: obj type not found, returning row layot")
            inflater.inflate(R.layout.ac_row_button_menu, null)
        }
    }

    companion object {
        private const val TAG: String = "CCButtonMenuAdapter"
    }
}
