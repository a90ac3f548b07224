/*
 * Holds one notification: title, message, optional icons, action and url, a viewed flag and a date
 * stamped from getNowGMT(0) at construction. equals compares only title, message, icon and url,
 * and that is what ACNotificaitonList uses to reject duplicates.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.json.JsonableBase

class ACNotification : JsonableBase {

    companion object {
        private const val TAG = "ACNotification"
    }

    /**
     * Gives blank title and message, so isEmpty() is true until fields are filled in, for example
     * by fromJSON.
     */
    constructor() : this("", "", "")

    constructor(title: String, message: String, icon: String?) {
        this.title = title
        this.message = message
        this.icon = icon
        this.date = getNowGMT(0).time
    }

    var date: Long = 0L

    fun isEmpty(): Boolean {
        return title.isBlank() && message.isBlank()
    }

    override fun toString(): String {
        return "t=$title  m=$message  i=$icon  di=$data_icon  a=$action  u=$url"
    }

    var title: String
    var message: String

    var action: String? = null
    var url: String? = null

    var icon: String?
    var data_icon: String? = null
    var viewed = false

    override fun equals(other : Any?): Boolean {
        return other is ACNotification && title == other.title && message == other.message && icon == other.icon && url == other.url
    }

}
