package com.velvetro.acframework.json

import android.content.Context
import android.util.Log
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.putFileJSON
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.InvocationTargetException
import java.text.ParseException

/**
 * Base class for objects which can be converted to and from a JSON format.
 *
 */
abstract class JsonableBase : Jsonable {
    companion object {
        private const val TAG = "JsonableBase"
        const val JSON_EXT = ".json"
    }

    /**
     * Create a json representation of the object using reflection
     */
    @Throws(IllegalAccessException::class, InvocationTargetException::class, JSONException::class)
    fun toJSONShallow(): JSONObject {
        // Falls back to an empty object so callers never get null.
        return toJsonShallow(this) ?: JSONObject()
    }

    /**
     * Creates a bean object from a json object using reflection
     */
    @Throws(
        JSONException::class,
        IllegalAccessException::class,
        InvocationTargetException::class,
        ParseException::class
    )
    fun fromJSONShallow(jso: JSONObject) {
        fromJsonShallow(this, jso)
    }

    /**
     * Create a json representation of the object
     *
     * @return [JSONObject]
     */
    override fun toJSON(): JSONObject {
        return try {
            // Any reflection or JSON failure is logged and yields an empty object, so save writes
            // "{}" instead of throwing.
            toJson(this) ?: JSONObject()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "" + e.message)
            JSONObject()
        }
    }

    /**
     * Creates a bean object from a json object
     *
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
        } catch (e: Exception) {
            // Failures are logged and swallowed; setters applied before the failure remain set,
            // leaving the object partly loaded.
            Log.e(TAG, "" + e.message)
        }
    }

    fun load(ctx: Context, directory: String, fileName: String) {
        // Nothing changes when the file cannot be read, so current field values stay as they are.
        getFileJSON(ctx, directory, fileName)?.run {
            fromJSON(this)
        }
    }

    fun save(ctx: Context, directory: String, fileName: String) {
        // Writes the full representation, including Jsonable lists, while load reads back only
        // shallow properties.
        putFileJSON(ctx, directory, fileName, toJSON())
    }

}
