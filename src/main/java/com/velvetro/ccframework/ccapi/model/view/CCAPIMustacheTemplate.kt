package com.velvetro.ccframework.ccapi.model.view

/**
 * A mustache page of the content bundle (mustache/<id>.json): its title, its style sheet and its
 * template body.
 */
class CCAPIMustacheTemplate {
    /**
     * All three are nullable, so a page may lack any of them.
     */
    var title: String? = null
    var style: String? = null
    var body: String? = null
}
