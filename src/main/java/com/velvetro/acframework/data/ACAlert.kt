/*
 * Holds an alert's title, message, timeout, style, icon and buttons, filled from JSON. fromJSON
 * reads the base fields first and then builds each button as an ACActionElement that shares this
 * alert's host.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

open class ACAlert(val host : ACHostActivity) : JsonableBase() {

    companion object {

        const val TAG = "ACAlert"
        const val PROP_BUTTONS = "buttons"
    }

    var timeout: Long = 0
    var title: String = ""
    var message: String = ""
    open val buttons: MutableList<ACActionElement> = ArrayList()

    var style : String = ""
    var cancel_button_title = "Cancel"
    var icon : String = ""

    /**
     * Sets this ACAlert from the specified JSONObject, then reads its buttons.
     *
     * @param jso the json object.
     */
    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)

            // With no buttons key the list is left as it is. The list is cleared first so that
            // loading twice does not duplicate buttons. Nothing is caught here, so a non-array
            // value or a non-object entry throws JSONException to the caller.
            if (jso.has(PROP_BUTTONS)) {
                val msgs = jso.getJSONArray(PROP_BUTTONS)
                buttons.clear()
                for (i in 0 until msgs.length()) {
                    val ae = ACActionElement(host)
                    ae.fromJSON(msgs.getJSONObject(i))
                    buttons.add(ae)
                }
            }
    }
}
