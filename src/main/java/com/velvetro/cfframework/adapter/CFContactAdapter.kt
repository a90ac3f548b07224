/*
 * Binds a list of CFContact rows into a RecyclerView, with an optional header row whose text comes
 * from the base class's search state. With useHeader on, adapter position 0 is the header and
 * position n maps to list index n-1. getItemCount, getItemId, getObject and onBindViewHolder all
 * apply this shift. The view type from getItemViewType picks the holder that onCreateViewHolder
 * builds, and onBindViewHolder branches on that holder's class. updateList swaps the whole list
 * and refreshes every row.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFContact

class CFContactAdapter(ccHost: CCHostActivity, useHeader: Boolean = true)
    : CFContactBaseAdapter(ccHost, useHeader) {

    companion object {
        const val TAG = "CFContactAdapter"
    }

    /**
     * Holds only the data rows; the header is never stored here.
     */
    private val list = mutableListOf<CFContact>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            RecyclerView.ViewHolder {

        // Only VIEW_TYPE_HEADER gets the header layout; any other view type falls through to the
        // contact row.
        return when (viewType) {

            CFContactBaseAdapter.VIEW_TYPE_HEADER -> {
                val row =
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.ac_row_header_fat,
                        parent, false
                    )

                CFCountViewHolder(row)
            }

            else -> {
                val row =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.cf_row_contact, parent, false)

                CFContactViewHolder(row)
            }
        }
    }

    override fun getItemCount(): Int {

        // One extra slot for the header, so 3 contacts give a count of 4, and an empty list still
        // shows the header.
        return if (useHeader) {
            list.size + 1
        } else {
            list.size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is CFCountViewHolder -> {
                holder.title.text = getHeaderText()

            }

            is CFContactViewHolder -> {

                // The header occupies position 0, so rows are shifted by one
                val c = list[if (useHeader) position - 1 else position]

                // A non-null short_title takes precedence over title.
                holder.title.text = c.short_title ?: c.title

                // The subtitle view needs both showSubtitle and a non-null subtitle; an empty
                // string still shows here, but blank.
                if (showSubtitle && c.subtitle != null) {
                    holder.subtitle.visibility = View.VISIBLE
                    holder.subtitle.text = c.subtitle
                } else {
                    holder.subtitle.visibility = View.GONE
                }

                // The specialty view repeats the subtitle whenever it is non-empty, regardless of
                // showSubtitle.
                if (c.subtitle.isNullOrEmpty()) {
                    holder.specialty.visibility = View.GONE
                } else {
                    holder.specialty.text = c.subtitle
                    holder.specialty.visibility = View.VISIBLE
                }

                if (c.distance != null) {
                    // Passes the zip set by updateZip; while it is blank, the text names the
                    // current location instead.
                    holder.distance.text = buildDistanceText(c, ccHost, zip)
                    holder.distance.visibility = View.VISIBLE
                } else {
                    holder.distance.visibility = View.GONE
                }

                buildDisclosure(holder.disclosure)
            }

            else -> {
            }
        }
    }

    /**
     * With the header on, position 0 gets id 0 and position n uses the title hash of list[n-1];
     * contacts that share a title share an id.
     */
    override fun getItemId(position: Int) = when {
        useHeader -> {
            if (position <= 0) {
                0L
            } else {
                list[position - 1].title.hashCode().toLong()
            }
        }

        else -> {
            list[position].title.hashCode().toLong()
        }
    }

    fun getObject(position: Int) = when {
        useHeader -> {
            // Asking for position 0, the header, returns a new empty CFContact rather than reading
            // the list.
            if (position > 0) list[position - 1] else CFContact()
        }
        else -> {
            list[position]
        }
    }

    fun updateList(newList: List<CFContact>) {

        list.run {
            clear()
            addAll(newList)
        }

        notifyDataSetChanged()
    }

    class CFContactViewHolder(view: View) : CFContactBaseViewHolder(view) {

        /**
         * Looked up in addition to the base holder's views; only this adapter's rows bind it.
         */
        val specialty = view.findViewById<TextView>(R.id.txtSpecialty)
    }
}
