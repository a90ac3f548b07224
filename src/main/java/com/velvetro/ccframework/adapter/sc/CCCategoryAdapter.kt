/*
 * Fills CCSectionBaseAdapter's shared rows list from a category index and binds each row's text
 * into the base adapter's views. setBodyAreaList puts a section header at the top and then appends
 * the categories, while setPAMCatList only appends them. Categories with an empty image name
 * become plain rows with a numeric id. Other categories become image rows keyed by the title's
 * hash, with the category attached. Neither method clears rows or calls notifyDataSetChanged.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter
import com.velvetro.ccframework.symptomchecker.data.content.SCCategory
import com.velvetro.ccframework.symptomchecker.data.content.SCCategoryIndex

class CCCategoryAdapter : CCSectionBaseAdapter {
    constructor(host: ACHostActivity) : super(host)

    fun setBodyAreaList(ci: SCCategoryIndex?) {
        val sc_rows = rows

        // add the body areas header
        val bodyAreasTitle = acHost.getString(R.string.list_header_body_areas)
        // Inserted at index 0, so the header goes ahead of any rows already in the list.
        sc_rows.add(0, CCRowData(bodyAreasTitle, 0, true))

        if (ci != null) {
            var i_category = 0
            val n_category = ci.size()
            while (i_category < n_category) {
                val sc_category = ci[i_category]!!

                // Only an empty string takes this branch; a null image name falls through to the
                // image row below.
                if ("" == sc_category.imageName) {
                    var id_i = i_category
                    try {
                        // Any failure, including a null id, keeps the position. An id of "12"
                        // gives 12, and an id of "a1" at position 3 gives 3.
                        id_i = sc_category.id!!.toInt() //should be integer parsable
                    } catch (e: Exception) {
                        // fall back to the index
                    }

                    sc_rows.add(
                        CCRowData(
                            sc_category.title, id_i
                        )
                    )
                } else {
                    val sc_row = CCRowData(
                        sc_category.title,
                        sc_category.title!!.hashCode(),
                        sc_category.imageName
                    )
                    sc_row.setObject(sc_category)
                    rows.add(sc_row)
                }

                i_category++
            }
        }
    }

    fun setPAMCatList(ci: SCCategoryIndex?) {
        if (ci != null) {
            var i_category = 0
            val n_category = ci.size()
            while (i_category < n_category) {
                val sc_category = ci[i_category]

                if ("" == sc_category!!.imageName) {
                    var id_i: Int = i_category
                    try {
                        id_i = sc_category.id!!.toInt() //should be integer parsable
                    } catch (e: Exception) {
                        // fall back to the index
                    }

                    // Unlike setBodyAreaList, the plain row here is built with the category itself
                    // as the third argument.
                    rows.add(
                        CCRowData(
                            sc_category.title, id_i, sc_category
                        )
                    )
                } else {
                    val sc_row = CCRowData(
                        sc_category.title,
                        sc_category.title!!.hashCode(),
                        sc_category.imageName
                    )
                    sc_row.setObject(sc_category)
                    rows.add(sc_row)
                }

                i_category++
            }
        }
    }

    override fun getView(
        i: Int, view: View?, viewGroup: ViewGroup
    ): View? {
        val tmp_view = super.getConvertView(i, view, viewGroup)
        // super.getView is called for its effect on tmp_view; its return value is not used, and
        // the text binding below works on tmp_view.
        super.getView(i, tmp_view, viewGroup)

        if (tmp_view == null) {
            return null
        }

        val row = rows.get(i)

        val textView =
            tmp_view.findViewById<TextView?>(R.id.text)
        if (textView != null) {
            textView.setText(row.text)
        }

        val titleView = tmp_view.findViewById<TextView?>(R.id.title)
        if (titleView != null) {
            titleView.setText(row.text)
        }

        return tmp_view
    }

    companion object {
        private const val TAG = "CCCategoryAdapter"
    }
}
