package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.json.JsonableBase

/**
 * An image of the content bundle, stored as img/<iid>.<ext>.
 */
class CCAPIImageDef : JsonableBase() {
    /**
     * With iid 12 and ext "png", the image file is img/12.png.
     */
    var iid: Int = 0
    var ext: String? = null
}
