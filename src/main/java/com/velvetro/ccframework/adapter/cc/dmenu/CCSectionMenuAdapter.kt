/*
 * Flattens the sections of a CCAPIMenu into one list of rows, in the order header, elements,
 * footer, and serves that list to a ListView-style widget through the BaseAdapter methods. The
 * constructor fills the list once through fillObjects, and every position-based method indexes
 * into that same list. Header and footer rows are wrapped in inner classes and map to their own
 * view types, and they cannot be selected. Subclasses must supply getView and can use the row
 * types and tags to choose layouts.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.view.LayoutInflater
import android.widget.BaseAdapter
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

abstract class CCSectionMenuAdapter(menu: CCAPIMenu, protected var ccHost: CCHostActivity) : BaseAdapter() {
    protected val inflater: LayoutInflater = ccHost.layoutInflater
    protected var objects: MutableList<DynamicMenuRow> = mutableListOf()

    inner class SectionHeader(var hdr_title: String?, var hdr_align: String?) : DynamicMenuRow {
        // The id is the title's hash widened to Long, or 0 when the title is null, so two headers
        // with the same title get the same id. Lazy means it is fixed on first read, while
        // rowTitle keeps reading the live hdr_title.
        override val id: Long by lazy { hdr_title?.hashCode()?.toLong() ?: 0L }
        override val rowType: DynamicMenuRow.RowType = DynamicMenuRow.RowType.HEADER
        override val rowTitle: String
            get() = hdr_title ?: ""
        // Only the exact string "left" gives TAG_HEADER_LEFT; any other value, null included,
        // gives TAG_HEADER_CENTER, and the result is fixed on first read.
        override val rowTag: String by lazy { if ("left" == hdr_align) TAG_HEADER_LEFT else TAG_HEADER_CENTER }

    }

    inner class SectionFooter(var ftr_title: String?) : DynamicMenuRow {
        override val rowType: DynamicMenuRow.RowType = DynamicMenuRow.RowType.FOOTER
        override val id: Long by lazy { ftr_title?.hashCode()?.toLong() ?: 0L }
        override val rowTitle: String
            get() = ftr_title ?: ""
        override val rowTag: String = TAG_FOOTER
    }

    /**
     * Clears the list and rebuilds it. A section with a header title, two elements and a footer
     * title yields four rows at positions 0 to 3; a null menu or null sections leave the list
     * empty.
     */
    fun fillObjects(menu: CCAPIMenu?) {
        objects.clear()
        if (menu != null && menu.sections != null) {
            for (section in menu.sections!!) {
                if (section.hdr_title != null) {
                    var obj: DynamicMenuRow
                    // A missing alignment becomes "center", which the header turns into
                    // TAG_HEADER_CENTER.
                    obj = if (section.hdr_align != null) {
                        SectionHeader(section.hdr_title, section.hdr_align)
                    } else {
                        SectionHeader(section.hdr_title, "center")
                    }
                    objects.add(obj)
                }
                if (section.elements != null) {
                    // The element objects themselves are added to the list, so position-based
                    // lookups hand back the menu's own instances.
                    for (element in section.elements!!) {
                        objects.add(element)
                    }
                }
                if (section.ftr_title != null) {
                    objects.add(SectionFooter(section.ftr_title))
                }
            }
        }
    }

    override fun getCount(): Int {
        return objects.size
    }

    override fun getItem(position: Int): Any {
        return objects[position]
    }

    fun getDynamicMenuRow(position: Int): DynamicMenuRow {
        return objects[position]
    }

    override fun getItemId(position: Int): Long {
        return objects[position].id
    }

    override fun getItemViewType(position: Int): Int {
        // The match covers each RowType value, so every row maps to one of the three type
        // constants.
        return when (objects[position].rowType) {
            DynamicMenuRow.RowType.HEADER -> {
                TYPE_HEADER
            }
            DynamicMenuRow.RowType.FOOTER -> {
                TYPE_FOOTER
            }
            DynamicMenuRow.RowType.ROW -> {
                TYPE_ELEMENT
            }
        }
    }

    override fun isEnabled(position: Int): Boolean {
        val itemViewType = getItemViewType(position)
        // Headers and footers can never be clicked, and ordinary rows fall back to the BaseAdapter
        // default.
        return !(itemViewType == TYPE_HEADER || itemViewType == TYPE_FOOTER) && super.isEnabled(position)
    }

    override fun getViewTypeCount(): Int {
        // The list widget expects every value from getItemViewType to be below this count, so
        // TYPE_COUNT must stay one above the largest TYPE_ constant.
        return TYPE_COUNT
    }

    /**
     * Property initializers run in declaration order before this block, so inflater and objects
     * already exist when fillObjects runs.
     */
    init {
        fillObjects(menu)
    }

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ELEMENT = 1
        const val TYPE_FOOTER = 2
        const val TYPE_COUNT = 3
        const val TAG_HEADER_LEFT = "HL"
        const val TAG_HEADER_CENTER = "HC"
        const val TAG_FOOTER = "F"
        private const val TAG = "CCSectionMenuAdapter"
    }
}
