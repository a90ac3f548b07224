/*
 * Holds the display layout of an action element: a title, subtitle, image, icon background and two
 * nested icons, and maps it to and from JSON. The base class's shallow methods run first, and the
 * icon and disclosure objects are added here.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class ACElementLayout : JsonableBase() {
    companion object {
        private val PROP_ICON = "icon";
        private val PROP_DISCLOSURE = "disclosure";

    }

    var title: String? = null;
    var subtitle: String? = null;
    var icon: ACActionLayoutIcon? = null;
    var disclosure: ACActionLayoutIcon? = null;
    var iconBackground: String? = null;
    var image: String? = null;

    fun setDisclosureInfo(fontName: String, iconName: String, iconChar:String, htmlColor: String) : ACElementLayout{
        disclosure = ACActionLayoutIcon().apply {
            font = fontName;
            name = iconName;
            character = iconChar;
            color = htmlColor;
        };
        return this;
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSONShallow(jso);
            // Absent keys leave the current icons untouched; any exception is printed and
            // swallowed, so a partly filled object can remain.
            if( jso.has(PROP_ICON)) {
                icon = ACActionLayoutIcon();
                icon?.fromJSON(jso.getJSONObject(PROP_ICON));
            }
            if( jso.has(PROP_DISCLOSURE)) {
                disclosure = ACActionLayoutIcon();
                disclosure?.fromJSON(jso.getJSONObject(PROP_DISCLOSURE));
            }


        }catch(e: Exception) {
            e.printStackTrace();
        }

    }

    override fun toJSON() : JSONObject {
        try {
            val jso = super.toJSONShallow();
            // org.json's put with a null value removes the key, so a missing icon is left out of
            // the output.
            jso.put(PROP_ICON, icon?.toJSON());
            jso.put(PROP_DISCLOSURE, disclosure?.toJSON());
            return jso;
        }catch(e: Exception) {
            e.printStackTrace();
        }
        return JSONObject()
    }
}
