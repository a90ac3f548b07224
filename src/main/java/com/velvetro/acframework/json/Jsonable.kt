package com.velvetro.acframework.json

import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.InvocationTargetException
import java.text.ParseException

/**
 * Interface for converting to and from a [JSONObject]
 *
 */
interface Jsonable {
    /**
     * Convert to a JSONObject
     *
     * @return [JSONObject]
     */
    @Throws(IllegalAccessException::class, InvocationTargetException::class, JSONException::class)
    fun toJSON(): JSONObject

    /**
     * Convert from a JSONObject
     */
    @Throws(IllegalAccessException::class, ParseException::class, JSONException::class)
    fun fromJSON(jso: JSONObject)

}
