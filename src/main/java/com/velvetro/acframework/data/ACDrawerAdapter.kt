/*
 * Binds a drawer row for each action element, showing its title and an optional icon glyph, both
 * coloured by whether the element is selected. Rows are recycled, so every branch sets the colour,
 * text and visibility it needs instead of relying on the inflated defaults.
 */
package com.velvetro.acframework.data

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

class ACDrawerAdapter( inflater: LayoutInflater) : ACActionElementAdapter(inflater) {

    override fun getView(position: Int, viewIn: View?, parent: ViewGroup): View {
        var view = viewIn ?: inflater.inflate(R.layout.ac_row_drawer, null);
        val el = getACActionElement(position);

        // When no element exists at the position, the view is returned as it is and keeps whatever
        // a recycled row showed.
        if (el != null) {
            view.findViewById<TextView>(R.id.title).let {
                titleView->
                val actionLayout = el.layout
                titleView.text = actionLayout?.title;
                if (el.isSelected) {
                    titleView.setTextColor(ContextCompat.getColor(inflater.context, R.color.accent));
                } else {
                    titleView.setTextColor(ContextCompat.getColor(inflater.context, R.color.drawer_text));
                }

                actionLayout?.icon.let {
                    icon->
                    if (icon?.hasIcon() == true) {

                        view.findViewById<TextView>(R.id.icon).let {
                            iconView->
                            iconView.text = (inflater.context as ACHostActivity).getIcon(icon.iconset, icon.name ?: "");
                            iconView.typeface = icon.getTypeface(inflater.context);
                            iconView.visibility = View.VISIBLE;
                            if (icon.hasCustomColor()) {
                                // Color.parseColor throws IllegalArgumentException if HTMLColor is
                                // not a colour string it understands.
                                iconView.setTextColor(Color.parseColor(icon.HTMLColor));
                            } else {
                                if (el.isSelected) {
                                   iconView.setTextColor(ContextCompat.getColor(inflater.context, R.color.accent));
                                } else {
                                    iconView.setTextColor(ContextCompat.getColor(inflater.context, R.color.drawer_text));

                                }
                            }
                        };
                    } else {
                        view.findViewById<TextView>(R.id.icon).let {
                            iconView->
                            iconView.text = "";
                            iconView.visibility = View.GONE;
                        };
                    }
                }
            }
        }
        return view;
    }
}
