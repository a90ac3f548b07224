/*
 * Holds the auth and API server base URLs and a free-form additional JSON object, loaded from a
 * file in the config directory through JsonableBase.
 */
package com.velvetro.acframework

import android.content.Context

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class ACEnvironment : JsonableBase() {
    companion object {
        private const val DIRECTORY = "config";

        /* property keys */
        protected val PROP_ADDITIONAL = "additional";
    }

    public var authServerBase = ""
    public var apiServerBase = ""
    public var additional = JSONObject()

    public fun load(ctx: Context, filename: String) : ACEnvironment {
        super.load( ctx, DIRECTORY, filename );
        return this;
    }

    /**
     * Errors are printed and swallowed, so any fields set before the failure keep their new
     * values.
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow( jso);
            if (jso.has(PROP_ADDITIONAL)) additional = jso.getJSONObject(PROP_ADDITIONAL)
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }
}
