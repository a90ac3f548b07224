/*
 * Extends the base alert parsing by turning a "buttons" JSON array into CCAPIElement objects kept
 * in ccButtons.
 */
package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACAlert
import org.json.JSONObject

class CCAPIAlert(host: ACHostActivity) : ACAlert(host) {

    val ccButtons = mutableListOf<CCAPIElement>()

    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)

        if (jso.has("buttons")) {
            val jaButtons = jso.getJSONArray("buttons")

            // The list is cleared only when the key exists, so re-parsing JSON without buttons
            // keeps the previous list.
            ccButtons.clear()

            for (i in 0 until jaButtons.length()) {
                val elemButton = CCAPIElement()
                val joButton = jaButtons.getJSONObject(i)
                elemButton.fromJSON(joButton)
                ccButtons.add(elemButton)
            }
        }
    }
}
