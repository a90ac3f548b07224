/*
 * Shared base for contact RecyclerView adapters: it decides whether position 0 is a header, keeps
 * the search state that fills that header, and supplies helpers for distance text and the
 * disclosure icon. Subclasses own the row list and bind the rows. Callers push state in through
 * updateCount, updateSearching and updateZip. Each of these refreshes all rows so that the header
 * and distance texts pick up the change.
 */
package com.velvetro.cfframework.adapter

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFContactBase
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

abstract class CFContactBaseAdapter(val ccHost: CCHostActivity, val useHeader: Boolean) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TAG = "CFContactBaseAdapter"

        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_ROW = 1

        /**
         * The text is distance_fixed, a space, the miles_from text, a space, and then the zip.
         * With a blank zip (empty or whitespace only), the current_location string takes the zip's
         * place.
         */
        fun buildDistanceText(c: CFContactBase, ccHost: CCHostActivity, zip: String = ""): String {
            return StringBuilder().run {
                append(c.distance_fixed)
                append(' ')
                append(ccHost.getText(R.string.miles_from))
                append(' ')

                when {
                    zip.isNotBlank() -> append(zip)

                    else -> {
                        append(ccHost.getString(R.string.current_location))
                    }
                }

                toString()
            }
        }
    }

    var showSubtitle = false
    /**
     * Starts true, so the header reads as searching until updateCount or updateSearching clears
     * it.
     */
    protected var searching = true
    protected var total = 0
    protected var count = 0

    /**
     * Stays empty until updateZip is called, which makes distance text fall back to the current
     * location.
     */
    protected var zip = ""

    override fun getItemViewType(position: Int) = if (
        useHeader
        &&
        position == 0
    ) {
        VIEW_TYPE_HEADER
    } else {
        VIEW_TYPE_ROW
    }

    /**
     * Searching takes priority over the counts. Otherwise a total of 20 with count 5 reads "5 of
     * 20", and a zero total shows the no_results string.
     */
    protected fun getHeaderText(): String {
        return if (searching) {
            ccHost.getString(R.string.searching)
        } else when {
            total != 0 -> "$count of $total"

            else -> ccHost.getString(R.string.no_results)
        }
    }

    fun updateCount(count: Int, total: Int, searching: Boolean) {
        this.total = total
        // Count is clamped to total, so updateCount(25, 20, false) stores 20 and the header reads
        // "20 of 20".
        this.count = if (count > total) total else count
        this.searching = searching

        notifyDataSetChanged()
    }

    fun updateSearching(searching: Boolean) {
        this.searching = searching
        notifyDataSetChanged()
    }

    fun updateZip(zip: String) {
        this.zip = zip
        notifyDataSetChanged()
    }

    class CFCountViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val title = view.findViewById<TextView>(R.id.title)
    }

    protected fun buildDisclosure(disclosure: TextView?) {

        // A null view is skipped; otherwise the view gets the fontawesome angle-right glyph in the
        // primary text colour.
        disclosure?.run {
            typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            setTextColor(ContextCompat.getColor(ccHost, R.color.primaryText))
            visibility = View.VISIBLE
        }
    }
}
