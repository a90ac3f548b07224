/*
 * Shows one button per health profile, each labelled with a context string built from the
 * profile's name and carrying a chevron icon. Assigning list replaces the profiles and refreshes
 * the view at once. The inflater's context must be a CCHostActivity, because the constructor casts
 * it and getView also uses it as an ACHostActivity.
 */
package com.velvetro.ccframework.adapter.sc

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile

class CCProfileBtnAdapter(val inflater: LayoutInflater) : BaseAdapter() {

    /**
     * The custom setter notifies the adapter, so callers need no separate refresh after assigning.
     */
    var list: List<SCEHealthProfile> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var selected: Int = -1

    protected var host: CCHostActivity? = null

    init {
        // Throws a ClassCastException during construction if the inflater came from any other
        // context.
        host = inflater.context as CCHostActivity
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any? {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // Profiles with equal names share an id, and a null name gives id 0.
        return list[position].name?.hashCode()?.toLong() ?: 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: inflater.inflate(R.layout.ac_row_button_profile, null)

        val textView = v.findViewById<TextView>(R.id.row_btn_text)
        val profile = getProfile(position)
        if (profile != null && textView != null) {
            // A null name is passed as an empty string to the formatted label.
            val str = host?.getFlexibleString(R.string.with_context_check_symptoms, profile.name ?: "")
            textView.text = str
        }

        val iconView = v.findViewById<TextView>(R.id.row_btn_icon)
        // Loads the Font Awesome font straight from the app's assets on every call, rather than
        // going through a typeface manager.
        val tf = Typeface.createFromAsset(inflater.context.assets, "config/font/FontAwesome.otf")
        iconView.typeface = tf
        iconView.text = (inflater.context as ACHostActivity).getIcon(ICONSET_FONTAWESOME, "fa-chevron-circle-right")

        return v
    }

    /**
     * Throws IndexOutOfBoundsException when position is outside the list.
     */
    fun getProfile(position: Int): SCEHealthProfile {
        return list[position]
    }

}
