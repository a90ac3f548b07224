/*
 * Shows a full-screen onboarding tutorial whose pages come from the onboarding.json config array,
 * with one child fragment at a time inside page_content. makeAdapter builds the page list and sets
 * pageCount. onCreateView then shows page 0, turns horizontal swipes on the overlay into setPage
 * calls and reveals one indicator per page. setPage swaps the child fragment, picks the slide
 * direction from currPage and colours the new page's indicator, while the swipe handler restores
 * the colour of the page being left. The close button runs closeAnalytics before asking the host
 * to go back.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.velvetro.acframework.R
import com.velvetro.acframework.asset.getFileJSONArray
import com.velvetro.acframework.data.ACViewPage

import org.json.JSONObject
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

open class ACTutorialFragment : ACBaseFragment() {
    companion object {
        private const val TAG = "ACTutorialFragment"
    }

    protected var pager: FrameLayout? = null
    protected var content: View? = null
    protected var overlay: View? = null

    /**
     * Only ten indicator views exist in the layout, so pages after the tenth have no indicator of
     * their own.
     */
    protected var pageIndicator1: TextView? = null
    protected var pageIndicator2: TextView? = null
    protected var pageIndicator3: TextView? = null
    protected var pageIndicator4: TextView? = null
    protected var pageIndicator5: TextView? = null
    protected var pageIndicator6: TextView? = null
    protected var pageIndicator7: TextView? = null
    protected var pageIndicator8: TextView? = null
    protected var pageIndicator9: TextView? = null
    protected var pageIndicator10: TextView? = null

    protected var titleView: TextView? = null

    protected var adapter: ACTutorialPageAdapter? = null
    /**
     * Set from the raw JSON array length in makeAdapter, so it also counts entries that failed to
     * parse; it decides how many indicators become visible.
     */
    protected var pageCount: Int = 0
    /**
     * -1 means no page has been shown yet, which makes the first setPage(0) run without a slide
     * animation.
     */
    protected var currPage: Int = -1

    protected var xdn: Float = 0f        // swipe position when touch starts

    /**
     * Kept so the next setPage removes exactly the fragment it added.
     */
    protected var cf: Fragment? = null   // the current page

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val v = inflater.inflate(R.layout.ac_frag_tutorial, container, false)

        this.pager = v.findViewById<View>(R.id.pager) as FrameLayout
        this.content = v.findViewById(R.id.page_content)
        this.overlay = v.findViewById(R.id.page_overlay)

        this.pageIndicator1 = v.findViewById(R.id.page_ind_1)
        this.pageIndicator2 = v.findViewById(R.id.page_ind_2)
        this.pageIndicator3 = v.findViewById(R.id.page_ind_3)
        this.pageIndicator4 = v.findViewById(R.id.page_ind_4)
        this.pageIndicator5 = v.findViewById(R.id.page_ind_5)
        this.pageIndicator6 = v.findViewById(R.id.page_ind_6)
        this.pageIndicator7 = v.findViewById(R.id.page_ind_7)
        this.pageIndicator8 = v.findViewById(R.id.page_ind_8)
        this.pageIndicator9 = v.findViewById(R.id.page_ind_9)
        this.pageIndicator10 = v.findViewById(R.id.page_ind_10)

        val clsBtn = v.findViewById<TextView>(R.id.close)
        clsBtn.setOnClickListener {
            closeAnalytics()
            acHost?.onBackPressed()
        }
        clsBtn.typeface = acHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        clsBtn.text = acHost?.getIcon(ICONSET_FONTAWESOME, "fa-times-circle")

        adapter = makeAdapter()

        // Without an adapter (no host, or onboarding.json unreadable) the view is returned bare:
        // no page, no swipe handling, no visible indicators and no openAnalytics call.
        if (adapter == null) return v

        setPage(0)

        // Always returns true so the overlay keeps receiving the gesture after ACTION_DOWN; only
        // DOWN and UP are used, with axis 0 as the x position.
        overlay?.setOnTouchListener(View.OnTouchListener {
            v, event ->
            var dpg = false
            val xd = event.getAxisValue(0)

            if (event.action == MotionEvent.ACTION_DOWN) {
                this.xdn = xd
            } else if (event.action == MotionEvent.ACTION_UP) {
                val dx = xd - this.xdn
                // A swipe must travel more than 80 units. For example, down at x=500 and up at
                // x=380 gives dx=-120, which moves to currPage+1, while a drag to the right moves
                // back one page.
                if (dx > 80 || dx < -80) {
                    // Saved before setPage changes currPage so the indicator of the page being
                    // left can be reset.
                    val idx = this.currPage
                    if (dx > 80) {
                        dpg = setPage(this.currPage - 1)
                    }
                    if (dx < -80) {
                        dpg = setPage(this.currPage + 1)
                    }
                    // setPage returns false at either end of the list, so the old indicator keeps
                    // its highlight when no move happened.
                    if (dpg) {
                        val tv = getPageIndicatorView(idx)
                        val host = acHost
                        if (tv != null && host != null) {
                            tv.setTextColor(ContextCompat.getColor(host, R.color.page_indicator))
                        }
                    }
                }
            }
            true
        })

        // Reveals one indicator for each page counted by pageCount.
        for (i in 0 until pageCount) {
            val tv = getPageIndicatorView(i)
            if (tv != null) tv.visibility = View.VISIBLE
        }

        openAnalytics()

        return v
    }

    /**
     * Open so subclasses can supply pages from another source. Returns null when there is no host
     * or the asset cannot be read; entries that throw while parsing are printed and skipped, so
     * the adapter can hold fewer pages than pageCount.
     */
    protected open fun makeAdapter(): ACTutorialPageAdapter? {
        var a: ACTutorialPageAdapter? = null
        val host = acHost
        if (host != null) {
            val tutorialArray = getFileJSONArray(host, "config", "onboarding.json")
            if (tutorialArray != null) {
                val palist = ArrayList<ACViewPage>(tutorialArray.length().also { pageCount = it })
                for (i in 0 until tutorialArray.length()) {
                    try {
                        val json: JSONObject = tutorialArray.getJSONObject(i)
                        palist.add(ACViewPage(json))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                a = ACTutorialPageAdapter(host, palist)
            }
        }
        return a
    }

    /**
     * Returns true only when pos is inside the adapter's range, the page exists and a host is
     * attached; currPage changes only then, so callers can pass currPage±1 without checking
     * bounds.
     */
    fun setPage(pos: Int): Boolean {
        if (adapter != null && pos >= 0 && pos < adapter!!.count) {
            val tv = getPageIndicatorView(pos)
            val host = acHost
            if (tv != null && host != null) {
                tv.setTextColor(ContextCompat.getColor(host, R.color.current_page_indicator))
            }
            val pg = adapter!!.getViewPage(pos)
            if (pg != null) {
                val ctx = acHost
                if (ctx != null) {
                    val ftm = childFragmentManager
                    val ft = ftm.beginTransaction()
                    // Moving back or re-showing the same page slides right, and moving forward
                    // slides left; going from the initial currPage of -1 to pos 0 matches neither
                    // branch, so the first page appears without animation.
                    if (currPage >= pos) {
                        ft.setCustomAnimations(R.animator.frag_slide_right, R.animator.frag_slide_out_right)
                    } else if (!(currPage >= pos || pos == 0)) {
                        ft.setCustomAnimations(R.animator.frag_slide_left, R.animator.frag_slide_out_left)
                    }
                    // The adapter builds a new fragment on every call.
                    val cf = adapter?.getItem(pos)
                    // Falls back to whatever sits in page_content when no page has been tracked
                    // yet.
                    val old = this.cf ?: ftm.findFragmentById(R.id.page_content)
                    if (old != null) ft.remove(old)
                    if (cf != null) {
                        ft.add(R.id.page_content, cf)
                        this.cf = cf
                    }
                    ft.commit()
                    currPage = pos
                    return true
                }
            }
        }
        return false
    }

    /**
     * Maps indices 0 to 9 onto the ten indicator views; any other index, including -1, returns the
     * first indicator.
     */
    protected fun getPageIndicatorView(idx: Int): TextView? {
        return when (idx) {
            0 -> pageIndicator1
            1 -> pageIndicator2
            2 -> pageIndicator3
            3 -> pageIndicator4
            4 -> pageIndicator5
            5 -> pageIndicator6
            6 -> pageIndicator7
            7 -> pageIndicator8
            8 -> pageIndicator9
            9 -> pageIndicator10
            else -> pageIndicator1
        }
    }

    /**
     * Hooks for subclasses: openAnalytics runs once the tutorial is set up, and closeAnalytics
     * runs just before the host handles the close.
     */
    protected open fun closeAnalytics() {}

    protected open fun openAnalytics() {}


}
