/*
 * Converts between objects and org.json values using reflection, and offers small helpers that
 * parse strings and build arrays. toJsonShallow reads public no-argument "get" methods that return
 * a primitive or String. fromJsonShallow writes values back through one-argument "set" methods
 * that take a primitive or String. toJson starts from the shallow result and adds every getter
 * returning a list of Jsonable as a nested array. All three skip methods annotated with JsonIgnore
 * and derive property names the same way.
 */
package com.velvetro.acframework.json

import android.util.Log
import com.velvetro.acframework.data.parseISODate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.lang.reflect.InvocationTargetException
import java.text.ParseException
import java.util.Date

private const val TAG = "JsonUtilKt"

/**
 * Converts a bean object to a shallow JSON object
 *
 * @return [JSONObject]
 */
@Throws(IllegalAccessException::class, InvocationTargetException::class, JSONException::class)
fun toJsonShallow(o: Any?): JSONObject? {
    if (o == null) return null
    val result = JSONObject()
    // process methods
    o::class.java.methods.forEach { m ->
        val name = m.name
        // Methods such as getClass are excluded here because their return type is neither a
        // primitive nor String.
        val type = m.returnType
        if (name.startsWith("get") &&
            (type.isPrimitive || type == String::class.java) &&
            m.parameterTypes.isEmpty()
        ) {
            if (!m.annotations.any { it.annotationClass.javaObjectType == JsonIgnore::class.java }) {
                // The property name drops the three-letter prefix and lowercases only the next
                // character, so getName becomes name and getURL becomes uRL.
                var property = name.substring(3, 4).lowercase()
                if (name.length > 4) {
                    property += name.substring(4)
                }
                // The getter is invoked twice. A String getter returning null leaves the property
                // out, while boxed primitives are never null.
                if (m.invoke(o) != null) {
                    result.put(property, m.invoke(o))
                }
            }
        }
    }
    return result
}

/**
 * Converts a shallow JSON object to a bean object
 *
 */
@Throws(JSONException::class, IllegalAccessException::class, ParseException::class)
fun fromJsonShallow(o: Any?, jso: JSONObject?) {
    // Does nothing when either the object or the JSON is null.
    if (o == null || jso == null) return
    // process methods
    o::class.java.methods.forEach { m ->
        val name = m.name
        val paramCount = m.parameterTypes.count()
        val paramType = m.parameterTypes.map { it }
        if (paramCount == 1) {
            val type = paramType[0]
            // Boxed parameter types such as Integer are not primitive, so their setters are not
            // matched.
            if (name.startsWith("set") && (type.isPrimitive || type == String::class.java)) {
                if (!m.annotations.any { it.annotationClass.javaObjectType == JsonIgnore::class.java }) {
                    var property = name.substring(3, 4).lowercase()
                    if (name.length > 4) {
                        property += name.substring(4)
                    }
                    // A missing key leaves the object's current value unchanged. A JSONException
                    // from reading an incompatible value is not caught and propagates to the
                    // caller.
                    if (jso.has(property)) {
                        try {
                            when (type) {
                                Int::class.javaPrimitiveType -> m.invoke(o, jso.getInt(property))
                                Long::class.javaPrimitiveType -> m.invoke(o, jso.getLong(property))
                                // The value is read as a double and narrowed, so 0.1 becomes the
                                // nearest float.
                                Float::class.javaPrimitiveType -> m.invoke(
                                    o, jso.getDouble(property).toFloat()
                                )
                                Double::class.javaPrimitiveType -> m.invoke(
                                    o,
                                    jso.getDouble(property)
                                )
                                Boolean::class.javaPrimitiveType -> m.invoke(
                                    o,
                                    jso.getBoolean(property)
                                )
                                String::class.java -> m.invoke(o, jso.getString(property))
                                Date::class.java -> m.invoke(o,parseISODate(jso.getString(property)))
                            }
                        } catch (e:InvocationTargetException) {
                            // An exception thrown inside a setter is only logged, and the
                            // remaining setters still run.
                            Log.e(TAG, "" + e.message)
                        }
                    }
                }
            }
        }
    }
}


/**
 * Converts a string to a JSONObject
 *
 * @return [JSONObject]
 */
@Throws(JSONException::class)
fun parseJSON(str: String?): JSONObject {
    // Null or empty input yields an empty object. Text holding a JSON array or scalar fails the
    // cast with ClassCastException.
    return if (str.isNullOrEmpty()) {
        JSONObject()
    } else {
        JSONTokener(str).nextValue() as JSONObject
    }
}

/**
 * Converts a string to a JSONArray
 *
 * @return [JSONArray]
 */
@Throws(JSONException::class)
fun parseJSONArray(str: String?): JSONArray? {
    return if (str == null) null else JSONTokener(str).nextValue() as JSONArray
}

/**
 * Extracts an array of [String] from the property of the JSONObject given by its [propertyName]
 *
 */
fun getStringArray(jso: JSONObject?, propertyName: String?): List<String>? {
    // Returns null both for a missing argument and for an absent property.
    if (jso == null || propertyName == null) return null
    if (!jso.has(propertyName)) return null
    // on a failure while reading elements the entries read so far are returned
    var result: ArrayList<String>? = null
    try {
        val jsA = jso.getJSONArray(propertyName)
        result = ArrayList<String>(jsA.length())
        for (i in 0 until jsA.length()) {
            result.add(jsA.getString(i))
        }
    } catch (e: Exception) {
        Log.e(TAG, "property $propertyName ${e.message}")
    }
    return result
}

/**
 * Creates a JSON Array from a [List] of [String]
 *
 * @return [JSONArray]
 */
fun createJSONArray(list: List<String>?): JSONArray? {
    if (list == null) return null
    val jsA = JSONArray()
    list.forEach { jsA.put(it) }
    return jsA
}


/**
 * Converts a bean object to a JSON object
 *
 * @param o The bean object
 * @return [JSONObject]
 */
@Throws(IllegalAccessException::class, InvocationTargetException::class, JSONException::class)
fun toJson(o: Any): JSONObject? {
    // process top level property fields
    val result = toJsonShallow(o) ?: return null
    // This second pass looks at every no-argument getter, whatever its return type, to find lists.
    o::class.java.methods.forEach { m ->
        val name = m.name
        if (name.startsWith("get") && m.parameterTypes.isEmpty()) {
            if (!m.annotations.any { it.annotationClass.javaObjectType == JsonIgnore::class.java }) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    val array = m.invoke(o) as? List<Jsonable>
                    if (array != null) {
                        val a = JSONArray()
                        array.forEach { j ->
                            a.put(j.toJSON())
                        }
                        var property = name.substring(3, 4).lowercase()
                        if (name.length > 4) {
                            property += name.substring(4)
                        }
                        result.put(property, a)
                    }
                } catch (e: ClassCastException) {
                    // list elements are not Jsonable
                }
            }
        }
    }
    return result
}

/**
 * Each element's own toJSON result is appended in iteration order. Null input gives null.
 */
@Throws(IllegalAccessException::class, InvocationTargetException::class, JSONException::class)
fun getJsonableArray(ij: Iterable<Jsonable>?): JSONArray? {
    if (ij == null) return null
    val b = JSONArray()
    ij.forEach { b.put(it.toJSON()) }
    return b
}

/**
 * Null input gives null, and each Int is appended in iteration order.
 */
fun getIntArray(ci: Collection<Int>?): JSONArray? {
    if (ci == null) return null
    val b = JSONArray()
    ci.forEach { b.put(it) }
    return b
}

/**
 * This overload builds an array from a collection, while the getStringArray above reads one out of
 * a JSONObject.
 */
fun getStringArray(cs: Collection<String>?): JSONArray? {
    if (cs == null) return null
    val b = JSONArray()
    cs.forEach { b.put(it) }
    return b
}
