/*
 * Shows a list of facilities in a RecyclerView, with an optional header row at position 0.
 * onCreateViewHolder picks the header or facility layout by view type. onBindViewHolder, getItemId
 * and getObject all subtract one from the position when the header is on. Each facility row shows
 * a title, an optional subtitle and address, a distance line that can carry the wait time, a phone
 * number and a disclosure view. updateList replaces the contents and redraws every row.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFContactBase
import com.velvetro.cfframework.model.CFFacility

class CFFacilityAdapter(ccHost: CCHostActivity, useHeader: Boolean = true): CFContactBaseAdapter(ccHost, useHeader) {
    companion object {
        const val TAG = "CFFacilityAdapter"
    }

    /**
     * Read on every bind, so a change shows only after rows are bound again, such as after
     * updateList.
     */
    var showAddress = true
    /**
     * When true, the facility's wait time is added to the distance text instead of being left out.
     */
    var addWaitTimeToDistance = false

    /**
     * Backing rows, changed only through updateList; the header is not stored here.
     */
    private val list = arrayListOf<CFFacility>()

    class CFFacilityViewHolder(view: View): CFContactBaseViewHolder(view) {
        val address: TextView = view.findViewById(R.id.txtAddress)
        val phone: TextView = view.findViewById(R.id.txtPhone)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // View type 0 is the header; any other value gets a facility row.
        if (viewType == 0) {
            //header
            val view = LayoutInflater.from(parent.context).inflate(R.layout.ac_row_header_fat, parent, false)
            holder = CFCountViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cf_row_facility, parent, false)
            holder = CFFacilityViewHolder(view)
        }

        return holder
    }

    override fun getItemCount(): Int {
        // The header adds one row, so an empty list with the header on still counts 1.
        return if (useHeader) list.size + 1 else list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CFCountViewHolder) {
            holder.title.text = getHeaderText()
        } else if (holder is CFFacilityViewHolder) {
            // Moves past the header: with useHeader, position 3 reads list[2].
            val p = if (useHeader) (position - 1) else position
            val obj = list[p]

            // A short_title, when present, wins over the full title.
            holder.title.text = if (obj.short_title == null) obj.title else obj.short_title
            if (showSubtitle && obj.subtitle != null) {
                holder.subtitle.visibility = View.VISIBLE
                holder.subtitle.text = obj.subtitle
            } else {
                holder.subtitle.visibility = View.GONE
            }

            if (showAddress) {
                holder.address.visibility = View.VISIBLE
                holder.address.text = obj.buildAddressDisplay
            } else {
                holder.address.visibility = View.GONE
            }

            // Distance text is built only when a distance exists; otherwise it starts empty so the
            // wait time can stand alone.
            var strDist = if (obj.distance != null) buildDistanceText(obj, ccHost, zip) else ""
            // If the distance text is "2 mi" and the wait time is "15 min", this gives "2 mi; 15
            // min". With no distance it gives just "15 min", with no separator in front.
            if (addWaitTimeToDistance && obj.wait_time != null && !obj.wait_time!!.isBlank()) {
                strDist += "${if (!strDist.isBlank()) "; " else ""}${obj.wait_time}"
            }
            if (strDist.isNotBlank()) {
                holder.distance.text = strDist
                holder.distance.visibility = View.VISIBLE
            } else {
                holder.distance.visibility = View.GONE
            }

            if (obj.office_phone != null) {
                holder.phone.text = obj.office_phone
                holder.phone.visibility = View.VISIBLE
            } else {
                holder.phone.visibility = View.GONE
            }

            buildDisclosure(holder.disclosure)
        }
    }

    override fun getItemId(position: Int): Long {
        return if (useHeader) {
            // The header row gets id 0. Ids come from the title hash, so facilities with equal
            // titles share an id.
            if (position > 0) list[position - 1].title.hashCode().toLong() else 0L
        } else {
            list[position].title.hashCode().toLong()
        }
    }

    fun getObject(position: Int): CFFacility {
        return if (useHeader) {
            // The header position returns a new empty CFFacility instead of failing on the list.
            if (position > 0) list[position - 1] else CFFacility()
        } else {
            list[position]
        }
    }

    fun updateList(newList: List<CFFacility>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }
}
