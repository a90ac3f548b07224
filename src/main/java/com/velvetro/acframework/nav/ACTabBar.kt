/*
 * Builds a tab bar from the cells of an ACNav, inflating one ac_tab view per cell, filling in its
 * icon and title, and appending it to the given container in cell order. Each view gets a matching
 * ACTab in tabs, so tab indices follow that order. A tap finds the tab's index through the element
 * stored in the view tag, asks the host to highlight it, and then runs the element's action.
 * highlight moves the selected state from currPos to the new index.
 */
package com.velvetro.acframework.nav

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACNav

/**
 * Tab bar controller
 */
class ACTabBar(val host: ACHostActivity) {
    private var nav: ACNav? = null
    /**
     * setNav only appends to this list; nothing here removes entries.
     */
    private val tabs = ArrayList<ACTab>(5)

    /**
     * This starts at 0, so the first highlight call deselects tab 0 before selecting the target.
     */
    var currPos = 0
        private set

    fun setNav(acnav: ACNav, tabBarView: ViewGroup, inflater: LayoutInflater) {
        nav = acnav
        val totalNodes: List<ACActionElement>? = nav?.cells

        totalNodes?.let {
            var pos = 0
            for (cell in it) {
                cell.let {
                    val view: View = inflater.inflate(R.layout.ac_tab, tabBarView, false)

                    // The icon view is filled and made visible only when the cell has an icon;
                    // otherwise it keeps its layout visibility.
                    it.layout?.icon?.let { ic ->
                        if (ic.hasIcon()) {
                            val icon = view.findViewById<TextView>(R.id.tab_icon)
                            // The inflater's context must be an ACHostActivity for this cast to
                            // succeed.
                            icon.text = (inflater.context as ACHostActivity).getIcon(ic.iconset, ic.name)
                            icon.typeface = ic.getTypeface(inflater.context)
                            icon.visibility = View.VISIBLE
                            icon.isSelected = false
                            if (ic.hasCustomColor()) {
                                icon.setTextColor(Color.parseColor(ic.HTMLColor))
                            }
                        }
                    }

                    val label = view.findViewById<TextView>(R.id.tab_label)
                    label.text = it.layout?.title
                    label.isSelected = false

                    // The element is stored in the tag so the shared click handler can recover it
                    // and find its index.
                    view.tag = it

                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val tag = v.getTag()
                            if (tag is ACActionElement) {
                                // getPositionOf returns -1 for an element not in tabs; the
                                // highlight is skipped, but the action still runs.
                                val pos = getPositionOf(tag)
                                if (pos >= 0) {
                                    host.highlightNavigationPos(pos)
                                }
                                val action = tag.getAction(host)
                                action.execute()
                            }
                        }
                    })

                    tabBarView.addView(view)

                    val tab = ACTab(it, view, pos)
                    tabs.add(tab)

                    pos++
                }
            }
        }
    }

    /**
     * This is a linear search by equality; when elements are duplicated, the first match wins.
     */
    fun getPositionOf(ae: ACActionElement): Int {
        for (i in tabs.indices) {
            if (ae == tabs.get(i).element) {
                return i
            }
        }
        return -1
    }

    /**
     * Both currPos and pos must be valid indices, because tabs.get throws otherwise. Example: with
     * currPos 0, highlight(2) deselects tab 0, selects tab 2, and sets currPos to 2.
     */
    fun highlight(pos: Int) {
        setSelected(currPos, false)
        setSelected(pos, true)
        currPos = pos
    }

    /**
     * This sets the selected flag on both the icon and the label of the tab's view.
     */
    private fun setSelected(pos: Int, selected: Boolean) {
        Log.e(TAG, ("" + pos) + " " + selected)
        val tab = tabs.get(pos)

        val view = tab.view
        val icon = if (view != null)
            view.findViewById<View>(R.id.tab_icon)
        else null
        (icon as TextView).isSelected = selected

        val label = if (view != null)
            view.findViewById<View>(R.id.tab_label)
        else null
        (label as TextView).isSelected = selected
    }

    /**
     * An out-of-range pos prints a stack trace and leaves every title unchanged.
     */
    fun updateTabTitle(pos: Int, newTitle: String) {
        val tab: ACTab
        try {
            tab = tabs.get(pos)
        } catch (ex: Exception) {
            ex.printStackTrace()

            return
        }

        val view: View?
        try {
            view = tab.view
        } catch (ex: Exception) {
            ex.printStackTrace()

            return
        }

        val label = if (view != null)
            view.findViewById<View>(R.id.tab_label) else
            null

        (label as TextView).text = newTitle
    }

    /**
     * An invalid index is printed and ignored rather than thrown.
     */
    fun setBadge(pos: Int, badge: String) {
        try {
            tabs.get(pos).setBadge(badge)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        private val TAG = "ACTabBar"
    }
}
