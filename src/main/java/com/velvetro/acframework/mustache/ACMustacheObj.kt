package com.velvetro.acframework.mustache

import com.velvetro.acframework.ACHostActivity

/**
 * A general mustache object carrying the style used by templates.  Other views may subclass this.
 */
open class ACMustacheObj {
    private var host: ACHostActivity? = null
    var style: ACMustacheStyle? = null

    /**
     * Leaves style null until setMustacheStyle is called.
     */
    constructor() {
    }

    constructor(host: ACHostActivity) {
        // Style values are read from the host once here, so later host changes are not seen.
        style = ACMustacheStyle(host)
    }

    fun setMustacheStyle(style: ACMustacheStyle) {
        this.style = style
    }
}
