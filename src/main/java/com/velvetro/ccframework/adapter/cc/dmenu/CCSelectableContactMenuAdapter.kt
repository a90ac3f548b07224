/*
 * Extends the list menu adapter by drawing a favourite icon on rows that open the
 * "CCSelectableContact" view. For each such row it builds a SelectedContact from the action's
 * resource and template and asks the host's prefs helper whether that contact is selected. Every
 * other row is left exactly as the parent adapter drew it.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.util.CCPrefsHelper
import com.velvetro.ccframework.util.SelectedContact
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_IONICONS

/**
 * Version of [CCListMenuAdapter] which renders
 * an extra icon for elements whose action is an [ACShowViewAction] for the
 * "CCSelectableContact" view, so they can be flagged as selected
 * or not according to the current data in [CCPrefsHelper].
 */
class CCSelectableContactMenuAdapter(menu: CCAPIMenu, ccHost: CCHostActivity) : CCListMenuAdapter(menu, ccHost) {
    /**
     * This is assigned once in init from the host and may be null.
     */
    private val prefsHelper: CCPrefsHelper?

    override fun getView(position: Int, convertView: View?,
                         parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        val obj = getItem(position)
        if (obj is CCAPIElement) {
            // A new action is built from the element on every getView call, so the icon reflects
            // the current prefs each time the row is drawn.
            val action = obj.makeCCAction(ccHost)
            val txt = v.findViewById<TextView>(R.id.image)
            val act = action.subclassAction
            if (act is ACShowViewAction && act.view == "CCSelectableContact") {
                val localAction = act
                val pid = localAction.resource
                val cn = localAction.template
                // The third argument is null, so the selection check is made only from the
                // resource and template values.
                val s = SelectedContact(pid, cn, null)
                // A null helper is treated as "not selected" and shows the unselected icon.
                val icon: String = if (prefsHelper != null && prefsHelper.isSelectedContact(s)) {
                    ccHost.getString(R.string.icon_favorite_selected)
                } else {
                    ccHost.getString(R.string.icon_favorite_unselected)
                }
                // The icon's string resource is resolved through the Ionicons icon set and drawn
                // with the "ionicons" typeface in the primary colour.
                txt.text = ccHost.getIcon(ICONSET_IONICONS, icon)
                txt.typeface = ccHost.typefaceManager?.getTypefaceSafe("ionicons")
                txt.setTextColor(ContextCompat.getColor(ccHost, R.color.primary))
                txt.visibility = View.VISIBLE
            }
        }
        return v
    }

    init {
        prefsHelper = ccHost.ccPrefsHelper
    }
}
