/*
 * Lists CFContactStub entries in a RecyclerView using the contact row layout. The entries are
 * filled from CFPrefsHelper.getList, and the list is loaded each time the adapter is attached to a
 * RecyclerView. updateList replaces the list as a whole and refreshes all rows. Each row shows the
 * title and the disclosure icon, plus the specialty when the subtitle is non-empty; the distance
 * view stays hidden.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.util.CFContactStub
import com.velvetro.cfframework.util.CFPrefsHelper
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

class CFContactStubAdapter(val ccHost: CCHostActivity)
    : RecyclerView.Adapter<CFContactStubAdapter.CFContactViewHolder>() {

    companion object {
        const val TAG = "CFContactStubAdapter"
    }

    private val list = mutableListOf<CFContactStub>()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // Reloads on every attach, so any list set earlier through updateList is replaced when the
        // adapter is attached again.
        updateList(CFPrefsHelper(ccHost).getList())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CFContactViewHolder {

        val row =
            LayoutInflater.from(parent.context).inflate(R.layout.cf_row_contact, parent, false)

        return CFContactViewHolder(row)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: CFContactViewHolder, position: Int) {

        val c = list[position]

        holder.title.text = c.title

        holder.disclosure.run {
            typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            setTextColor(ContextCompat.getColor(ccHost, R.color.primaryText))
            visibility = View.VISIBLE
        }

        when {
            // An empty subtitle hides the specialty view rather than showing a blank line.
            c.subtitle.isNotEmpty() -> {
                holder.specialty.text = c.subtitle
                holder.specialty.visibility = View.VISIBLE
            }

            else -> {
                holder.specialty.visibility = View.GONE
            }
        }

        // These rows never show distance; hiding it on each bind covers reused holders too.
        holder.distance.visibility = View.GONE
    }

    /**
     * Entries that share a title share an id.
     */
    override fun getItemId(position: Int) = list[position].title.hashCode().toLong()

    fun getObject(position: Int) : CFContactStub {
        return list[position]
    }

    fun updateList(newList: List<CFContactStub>) {

        list.run {
            clear()
            addAll(newList)
        }

        notifyDataSetChanged()
    }

    /**
     * A holder separate from CFContactBaseViewHolder, looking up only the four views this adapter
     * binds.
     */
    class CFContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val title = view.findViewById<TextView>(R.id.txtName)
        val specialty = view.findViewById<TextView>(R.id.txtSpecialty)
        val disclosure = view.findViewById<TextView>(R.id.disclosure)
        val distance = view.findViewById<TextView>(R.id.txtDistance)
    }
}
