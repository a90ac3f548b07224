/*
 * Renders a sectioned menu of image buttons. Section headers and footers get the header layout
 * with their title. CCAPIElement items get an image-only row whose picture comes from the
 * element's background image definition. getView inflates a fresh row through getConvertView on
 * every call rather than reusing convertView.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

class CCImageButtonMenuAdapter(menu: CCAPIMenu, ccHost: CCHostActivity) :
    CCSectionMenuAdapter(menu, ccHost) {
    /**
     * Body of an image button menu row
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = getConvertView(position)
        val obj = getItem(position)
        if (obj is SectionHeader || obj is SectionFooter) {
            val hdrText = if (obj is SectionHeader) {
                // Null header or footer titles are shown as empty text.
                obj.hdr_title ?: ""
            } else if (obj is SectionFooter) {
                obj.ftr_title ?: ""
            } else {
                ""
            }
            val text: TextView = view.findViewById(R.id.row_btn_text_one_line)
            text.text = hdrText
        } else if (obj is CCAPIElement) {
            val iconImage = view.findViewById<ImageView>(R.id.row_img_btn_img)
            // Background
            val bgImage = obj.bg_img_def
            // Elements without bg_img_def are returned without touching the image view.
            if (bgImage != null) {  // Show IMAGE to back icon
                iconImage.visibility = View.VISIBLE
                val id: String = bgImage.iid.toString()
                val success = ccHost.apiContentProvider?.setApiDrawable(id, iconImage)
                // Unlike the button adapter, any result other than true paints the primary colour
                // behind the image, including a null from a missing apiContentProvider.
                if (success != true) {
                    // If the image fails to load, use solid primary color
                    iconImage.setBackgroundColor(ContextCompat.getColor(ccHost, R.color.primary))
                }
            }
        }
        return view
    }

    /**
     * Always inflates a view: the header layout for headers and footers, and the image button
     * layout for elements and, after logging an error, for anything else.
     */
    fun getConvertView(position: Int): View {
        val obj = getItem(position)
        return if (obj is SectionHeader || obj is SectionFooter) {
            inflater.inflate(R.layout.ac_row_button_menu_header, null)
        } else if (obj is CCAPIElement) {
            inflater.inflate(R.layout.ac_row_image_button_menu, null)
        } else {
            Log.e(TAG, "getConvertView():: obj type not found, returning row layot")
            inflater.inflate(R.layout.ac_row_image_button_menu, null)
        }
    }

    companion object {
        private const val TAG: String = "CCImageButtonMenuAdapte"
    }
}
