/*
 * Turns a list of ACViewPage entries into tutorial page fragments, building a new fragment on each
 * getItem call and passing the page's title, message, image name, index and total count as
 * arguments. setViewPages replaces the list, and count and getViewPage read it directly.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACViewPage

open class ACTutorialPageAdapter(val host: ACHostActivity, var tutorial: List<ACViewPage>) {
    val count: Int
        get() = tutorial.size

    /**
     * Throws for an index outside the list; ACTutorialFragment checks the range before calling.
     */
    fun getViewPage(index: Int): ACViewPage? = tutorial[index]

    fun setViewPages(viewPages: List<ACViewPage>) {
        tutorial = viewPages
    }

    fun getItem(index: Int): Fragment {
        val item = makePage()
        val b = Bundle()
        b.putInt(ACTutorialPageFragment.ARG_INDEX, index)

        var page: ACViewPage? = null
        // An out-of-range index is printed and leaves only ARG_INDEX set, so the page fragment
        // shows empty text.
        try {
            page = tutorial[index]
            b.putInt(ACTutorialPageFragment.ARG_COUNT, tutorial.size)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (page != null) {
            b.putString(ACTutorialPageFragment.ARG_TITLE, page.title)
            b.putString(ACTutorialPageFragment.ARG_MESSAGE, page.message)
            b.putString(ACTutorialPageFragment.ARG_IMAGE, page.image_and)
            b.putInt(ACTutorialPageFragment.ARG_COUNT, tutorial.size)
        }

        item.arguments = b
        return item

    }

    /**
     * Open so subclasses can return their own page fragment type.
     */
    protected open fun makePage(): ACTutorialPageFragment {
        return ACTutorialPageFragment()
    }
}
