package com.velvetro.ccframework.ccapi.model.view

/**
 * The view a menu is shown with, by name.
 */
class CCAPIViewDef {
    /**
     * Null until set. The view is matched by this name alone.
     */
    var name: String? = null
}
