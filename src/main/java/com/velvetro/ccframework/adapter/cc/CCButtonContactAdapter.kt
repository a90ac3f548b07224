/*
 * Turns a list of CCAPIElement entries into contact buttons. Each element's style picks one of
 * five row layouts, its colours tint the button background, icon and title, and any part with no
 * data is hidden. getView builds a new view on every call: it inflates the layout chosen by
 * getRowLayout and then fills that layout from the element.
 */
package com.velvetro.ccframework.adapter.cc

import android.graphics.Color
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIIconDef

class CCButtonContactAdapter(var ccHost: CCHostActivity, var elements: List<CCAPIElement>) : BaseAdapter() {
    protected var inflater: LayoutInflater = ccHost.getLayoutInflater()

    override fun getCount(): Int {
        return elements.size
    }

    override fun getItem(i: Int): Any {
        return elements.get(i)
    }

    /**
     * Ids come from the title's hash, so elements with equal titles share an id and an untitled
     * element gets 0.
     */
    override fun getItemId(i: Int): Long {
        val txt = getElement(i).title
        return if (txt != null) txt.hashCode().toLong() else 0
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View? {
        val mElement = getElement(position)
        val v = inflater.inflate(getRowLayout(mElement), null)
        val style: String? = mElement.style
        // Writes the default style back into the element, so colorBackground and later calls see
        // btn_primary when no style was given. The layout was already chosen with the same
        // fallback.
        mElement.style = style ?: BTN_TYPE_PRIMARY

        val txtView = v.findViewById<TextView>(R.id.row_btn_text)
        val iconView = v.findViewById<TextView>(R.id.row_btn_icon)
        val btnLayout = v.findViewById<LinearLayout>(R.id.row_btn)
        if (mElement.bg_color != null) colorBackground(btnLayout, mElement)
        val iconDef: CCAPIIconDef? = mElement.icon
        // The icon shows only when both the name and the font name are set. The context is cast to
        // CCHostActivity to resolve the glyph.
        if (iconDef != null && iconDef.name != null && iconDef.font_name != null) {
            iconView.setText(
                (inflater.getContext() as CCHostActivity).getIcon(
                    iconDef.iconset,
                    iconDef.name
                )
            )
            iconView.setTypeface(iconDef.getTypeface(inflater.getContext()))
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse.
            if (mElement.fg_color != null) iconView.setTextColor(Color.parseColor(mElement.fg_color))
        } else {
            iconView.setVisibility(View.GONE)
        }

        if (mElement.title != null) {
            txtView.setText(mElement.title)
            if (mElement.fg_color != null) txtView.setTextColor(Color.parseColor(mElement.fg_color))
        } else {
            txtView.setVisibility(View.GONE)
        }

        return v
    }

    fun getElement(position: Int): CCAPIElement {
        return elements[position]
    }

    /**
     * A null or unknown style falls back to the primary layout; for example, btn_link gets
     * ac_row_button_contact_primary.
     */
    private fun getRowLayout(mElement: CCAPIElement): Int {
        val style: String? = mElement.style
        if (style != null) when (style) {
            BTN_TYPE_PRIMARY -> return R.layout.ac_row_button_contact_primary
            BTN_TYPE_SECONDARY -> return R.layout.ac_row_button_contact_secondary
            BTN_TYPE_ACCENT -> return R.layout.ac_row_button_contact_accent
            BTN_TYPE_OUTLINE -> return R.layout.ac_row_button_contact_outline
            BTN_TYPE_MUTED -> return R.layout.ac_row_button_contact_muted
        }
        return R.layout.ac_row_button_contact_primary
    }

    /**
     * Expects the layout's background to be a StateListDrawable whose second child is a
     * GradientDrawable. A muted button gets neither stroke nor fill, an outline button gets only a
     * 3-pixel stroke, and every other style gets both.
     */
    private fun colorBackground(btnLayout: LinearLayout, mElement: CCAPIElement) {
        val stateListDrawable = btnLayout.getBackground() as StateListDrawable
        val dcs =
            stateListDrawable.getConstantState() as DrawableContainer.DrawableContainerState?
        val gradientDrawable = dcs!!.getChildren()[1] as GradientDrawable
        if (mElement.style != BTN_TYPE_MUTED) gradientDrawable.setStroke(
            3,
            Color.parseColor(mElement.bg_color)
        )
        if (mElement.style != BTN_TYPE_MUTED && mElement.style != BTN_TYPE_OUTLINE) gradientDrawable.setColor(
            Color.parseColor(mElement.bg_color)
        )
    }

    companion object {
        protected val TAG: String = "CCButtonContactAdapter"
        private val BTN_TYPE_PRIMARY: String = "btn_primary"
        private val BTN_TYPE_SECONDARY: String = "btn_secondary"
        private val BTN_TYPE_ACCENT: String = "btn_accent"
        private val BTN_TYPE_OUTLINE: String = "btn_outline"
        private val BTN_TYPE_MUTED: String = "btn_muted"
    }
}
