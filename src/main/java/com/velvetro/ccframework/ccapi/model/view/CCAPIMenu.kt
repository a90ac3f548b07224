/*
 * Plain data holder for a menu: identity and audit fields, an optional view definition and its
 * sections of elements.
 */
package com.velvetro.ccframework.ccapi.model.view

class CCAPIMenu {

    var iid: Int = 0
    var active: Boolean = false
    var platform: String? = null
    var title: String? = null
    var org_code: String? = null
    var modified: Long = 0
    var modified_by: Long = 0
    var view_id: Int = 0
    var view_def: CCAPIViewDef? = null
    var sections: List<CCAPISection>? = null
}
