/*
 * Keeps a usage counter per key for the store called name, saved as JSON in the RUNTIME directory
 * through JsonableBase's load and save. The constructor loads any saved state. increment,
 * decrement, clear and clearAll change the in-memory list and then save the whole list at once.
 * getKeys and getUsedCount only read it. Each counter is an inner Tuple of key and uses, and
 * fromJSON and toJSON convert the list to and from a JSON array under the "list" property.
 */
package com.velvetro.acframework.data

import android.content.Context
import android.util.Log

import com.velvetro.acframework.json.JsonableBase

import java.util.Collections

import org.json.JSONArray
import org.json.JSONObject

class ACFrequentlyUsed(val ctx: Context, val name: String) : JsonableBase() {
    /**
     * Declared before the init block, so it already exists when load runs, because Kotlin runs
     * initializers in declaration order.
     */
    private var list: MutableList<Tuple> = ArrayList()

    init {
        try {
            load(ctx, FREQ_USED_DIRECTORY, name)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected inner class UsesComparer : Comparator<Tuple> {
        override fun compare(o1: Tuple, o2: Tuple): Int {
            // Orders tuples by uses, highest first: uses of 5 and 2 give 2 - 5 = -3, so the 5
            // comes first.
            return o2.uses - o1.uses
        }
    }

    fun getKeys(): List<String> {
        val _keys: MutableList<String> = ArrayList()
        try {
            // Sorts list itself rather than a copy, so the stored order changes too, and tuples
            // with a null key are left out of the result.
            Collections.sort(list, UsesComparer())
            for (tuple in list) {
                tuple.key?.let {
                    _keys.add(it)
                }
            }
        } catch (e: Exception) {
            Log.i(TAG, "No Frequently Used")
        }
        return _keys
    }

    fun getUsedCount(key: String): Int {
        // Stays -1 when no tuple matches, so a caller can tell a missing key from one counted at
        // 0.
        var uses = -1
        try {
            for (tuple in list) {
                if (tuple.key?.equals(key) == true) {
                    uses = tuple.uses
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return uses
    }

    fun increment(key: String) {
        try {
            var tuple: Tuple? = list.find { it.key?.equals(key) == true }
            if (tuple == null) {
                // A key not seen before starts at 0 and becomes 1 after inc.
                tuple = Tuple(key, 0)
                list.add(tuple)
            }
            tuple.inc()
            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun decrement(key: String) {
        try {
            var tuple: Tuple? = list.find { it.key?.equals(key) == true }
            if (tuple == null) {
                // As in increment, an unknown key is added first, so decrementing it stores -1.
                tuple = Tuple(key, 0)
                list.add(tuple)
            }
            tuple.dec()
            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun clear(key: String) {
        try {
            val tuple: Tuple? = list.find { it.key?.equals(key) == true }
            tuple?.let { list.remove(tuple) }
            // Saves even when no tuple matched.
            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearAll() {
        try {
            list = ArrayList()
            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected fun saveFile() {
        // Logs the full JSON, indented by 4, at error level on every save.
        Log.e(TAG, "" + toJSON().toString(4))
        Log.e(TAG, "$FREQ_USED_DIRECTORY $name")
        save(ctx, FREQ_USED_DIRECTORY, name)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            // Without a list property, the current list is kept as it is.
            if (jso.has(PROP_LIST)) {
                val jsa = jso.getJSONArray(PROP_LIST)
                list = ArrayList(jsa.length())
                for (i in 0 until jsa.length()) {
                    list.add(Tuple(jsa.getJSONObject(i)))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()
            val jsa = JSONArray()
            for (tuple in list)
                jsa.put(tuple.toJSON())
            jso.put(PROP_LIST, jsa)
            return jso
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only when building the JSON fails, and callers then get an empty object.
        return JSONObject()
    }

    protected inner class Tuple : JsonableBase {
        var key: String? = null
        var uses = 0

        fun inc(): Int {
            // Post-increment returns the count from before the change, and increment does not use
            // it.
            return uses++
        }

        fun dec(): Int {
            return uses--
        }

        constructor() : super() {}
        constructor(jso: JSONObject) : super() {
            fromJSON(jso)
        }

        constructor(key: String, uses: Int) : super() {
            this.key = key
            this.uses = uses
        }
    }

    companion object {
        private const val TAG = "ACFrequentlyUsed"
        private const val PROP_LIST = "list"
        private const val FREQ_USED_DIRECTORY = 	"RUNTIME"
    }
}
