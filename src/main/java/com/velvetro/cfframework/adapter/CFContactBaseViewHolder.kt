/*
 * Holds the four text views shared by contact rows, looked up once per holder; each declared
 * non-null, so every id must exist in the inflated layout.
 */
package com.velvetro.cfframework.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.R

open class CFContactBaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val title: TextView = view.findViewById(R.id.txtName)
    val subtitle: TextView = view.findViewById(R.id.txtSubtitle)
    val distance: TextView = view.findViewById(R.id.txtDistance)
    val disclosure: TextView = view.findViewById(R.id.disclosure)
}
