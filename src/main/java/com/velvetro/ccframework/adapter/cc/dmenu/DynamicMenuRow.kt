/*
 * Contract for a dynamic menu row: its title, tag, id, and whether it is a header, footer or plain
 * row.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

interface DynamicMenuRow {
    enum class RowType {
        HEADER,
        FOOTER,
        ROW
    }

    val rowTitle: String?
    val rowTag: String?
    val rowType: RowType
    val id: Long
}
