/*
 * Data holder for one menu section: header text, alignment and image, a footer title, and the
 * section's elements.
 */
package com.velvetro.ccframework.ccapi.model.view

class CCAPISection {

    var hdr_title: String? = null
    var hdr_align: String? = null

    var hdr_img: Int = 0
    var hdr_img_def: CCAPIImageDef? = null

    var ftr_title: String? = null

    var elements: List<CCAPIElement>? = null

}
