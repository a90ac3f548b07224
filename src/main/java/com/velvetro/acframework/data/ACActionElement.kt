package com.velvetro.acframework.data

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * These things contain an ACAction and an ACElementLayout.
 */
class ACActionElement(val host: ACHostActivity) : JsonableBase() {

    /**
     * JSON keys read by fromJSON and written by toJSON. Renaming them breaks data saved earlier.
     */
    companion object {
        private val PROP_LAYOUT = "layout"
        private val PROP_ACTION = "action"
    }

    var id: String? = null
    var layout: ACElementLayout? = null
    var action: ACAction? = null
    /**
     * Selection is UI state only. Both accessors are excluded from JSON, so it is never saved or
     * restored.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var isSelected: Boolean = false

    /**
     * Convenience method to get a subclassed action from the ActionElement.
     * @param host ACHostActivity
     * @return the ACAction
     */
    fun getAction(host: ACHostActivity): ACAction {
        // Copied to a local so the null check and the subclassAction read use one value.
        var a = action
        if (a != null) {
            val subclassedAction = a.subclassAction
            if (subclassedAction != null) {
                return subclassedAction
            }
        }
        // The fallback is a fresh action that is not stored in the field, so each call without a
        // subclassed action returns a new instance.
        a = ACAction(host)
        return a
    }

    /**
     * Sets this ACActionElement from the specified JSONObject.  Implementations should call
     * fromJSONShallow( jso ), and then populate any custom properties by iterating over
     * the json object and casting the value to the appropriate type.
     *
     * @param jso the json object.
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            // Shallow properties go first. Layout and action are then built as typed objects,
            // replacing whatever the shallow pass left.
            fromJSONShallow(jso)

            if (jso.has(PROP_LAYOUT)) {
                // A new layout is made only when the key is present. Without the key, the existing
                // layout is kept.
                layout = ACElementLayout()
                layout!!.fromJSON(jso.getJSONObject(PROP_LAYOUT))
            }

            if (jso.has(PROP_ACTION)) {
                action = ACAction(host)
                action!!.fromJSON(jso.getJSONObject(PROP_ACTION))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns a JSONObject representing this ACActionElement's persistent state.
     * Implementations should call toJSONShallow() and add their custom state.
     * @return JSONObject a json representation of this object.
     */
    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()
            if (layout != null)
                jso.put(PROP_LAYOUT, layout!!.toJSON())
            if (action != null)
                jso.put(PROP_ACTION, action!!.toJSON())
            return jso
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // If serialising fails, an empty object is returned instead of a partial one.
        return JSONObject()
    }


}
