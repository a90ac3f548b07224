package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velvetro.acframework.R

open class ACActionElementAdapter
    (
    var inflater : LayoutInflater
) : BaseAdapter() {

    /**
     * The list of ACActionElements to render.
     */
    var list: List<ACActionElement>? = null
        set(list) {
            // Assigning the list always refreshes the attached view, even when the same list is
            // set again.
            field = list
            notifyDataSetChanged()
        }
    var selected: Int = -1

    /**
     * BaseAdapter implementation.
     *
     * @return the size of the list, or 0.
     */
    override fun getCount(): Int {
        // A null list behaves as an empty one.
        return if (list != null) list!!.size else 0
    }

    /**
     * BaseAdapter implementation.
     *
     * @param position int.
     * @return the item at the specified position, or null.
     */
    override fun getItem(position: Int): Any? {
        return if (list != null) list!![position] else null
    }

    /**
     * BaseAdapter implementation.  Returns the HashCode of this list element's title.
     *
     * @param position int.
     * @return long
     */
    override fun getItemId(position: Int): Long {
        val ae = if (list != null) list!![position] else null
        val str = ae?.layout?.title
        // Kotlin's hashCode on a null String gives 0, so elements without a title all get id 0.
        // Elements with the same title share an id.
        return str.hashCode().toLong()
    }

    /**
     * BaseAdapter implementation.
     *
     * @param position int.
     * @param view View or null.
     * @param parent ViewGroup.
     * @return the inflated view.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var view = view
        if (view == null) {
            // Rows are inflated only when no recycled view is given. Otherwise the recycled row is
            // reused and only its title text changes.
            view = inflater?.inflate(R.layout.ac_row_action_element, null)
        }

        // The row layout must contain a TextView with id title, or this cast throws.
        val title = (view?.findViewById<View>(R.id.title)) as TextView

        val ae = getACActionElement(position)
        if (ae != null) {
            title.setText(ae.layout?.title)
        }


        return view!!
    }

    fun getACActionElement(index: Int): ACActionElement? {
        val ret = if (list != null) list!![index] else null

        return ret
    }
}
