/*
 * Pairs a navigation element with its tab view and index, and keeps that view's badge in step with
 * the stored badge text.
 */
package com.velvetro.acframework.nav

import android.view.View
import android.widget.TextView

import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACActionElement

class ACTab(
    val element: ACActionElement,
    val view: View?,
    val pos: Int
) {
    private var badge :String? = null

    /**
     * A null badge hides the badge view with INVISIBLE, which keeps its space. Without a view,
     * only the stored value changes.
     */
    fun setBadge(badge: String?) {
        this.badge = badge
        // update the view
        this.view?.let {
            val badgeView = it.findViewById<TextView>(R.id.badge)
            if (badge != null) {
                badgeView.visibility = View.VISIBLE
                badgeView.text = badge
            } else {
                badgeView.visibility = View.INVISIBLE
            }
        }
    }
}
