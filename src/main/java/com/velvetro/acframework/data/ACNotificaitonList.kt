/*
 * Keeps a deduplicated list of notifications, newest first, capped at MAX_LIST_SIZE, and reads and
 * writes it as JSON with the entries under the "list" key. add() dedupes, inserts, re-sorts by
 * date, tells each listener about the addition and the viewed count, then trims the oldest entries
 * and tells listeners of each removal. fromJSON appends the stored entries directly and re-sorts
 * them, with no dedupe, trimming or listener calls.
 */
package com.velvetro.acframework.data

import android.util.Log
import com.velvetro.acframework.json.Jsonable
import com.velvetro.acframework.json.fromJsonShallow
import com.velvetro.acframework.json.toJsonShallow
import org.json.JSONArray
import org.json.JSONObject

class ACNotificaitonList: Jsonable {

    companion object {

        private const val TAG = "ACNotificationList"

        const val NOTIFICATION_LIST_FILE_NAME = "notifications.json"
        const val MAX_LIST_SIZE = 100
        const val LIST = "list"

    }
    private val list: MutableList<ACNotification> = mutableListOf()

    val size: Int
        get() = list.size

    operator fun get(pos: Int) : ACNotification {
        return list[pos]
    }

    fun add(note: ACNotification) : Boolean {
        // Duplicates are found with ACNotification.equals, which compares only title, message,
        // icon and url, so a repeat that differs only in date or viewed state is rejected and
        // false is returned.
        if (!list.any { it == note }) {
            list.add(note)
            if (list.size > 1) {
                list.sortByDescending { it.date }
            }
            // Listeners hear about the addition before trimming runs, so a note older than 100
            // stored ones is reported as added and then at once reported as removed.
            listeners.forEach {
                it.add(note)
                it.viewedSizeChange()
            }
            // Trimming removes the last entry, which after the descending sort is the oldest, and
            // each listener is told before it goes.
            while(list.size > MAX_LIST_SIZE) {
            listeners.forEach { it.remove(list[list.lastIndex]) }
                list.removeAt(list.lastIndex)
            }
            return true
        }
        return false
    }

    fun setAllViewed() {
        list.forEach { it.viewed = true }
        listeners.forEach { it.viewedSizeChange() }
    }

    /**
     * Counted afresh on each read.
     */
    val unviewedSize: Int
        get() = list.count { !it.viewed }

    interface ACNotificationListener {
        fun add(note: ACNotification)
        fun remove(note: ACNotification)
        fun viewedSizeChange()
    }

    private val listeners: MutableList<ACNotificationListener> = mutableListOf()

    fun addListener(listener: ACNotificationListener) = listeners.add(listener)
    fun removeListener(listener: ACNotificationListener) = listeners.remove(listener)

    override fun fromJSON(jso: JSONObject) {
        fromJsonShallow(this, jso)
        // org.json throws JSONException here if the object has no "list" array.
        val jsonArray = jso.getJSONArray(LIST)
        val length = jsonArray.length()
        // An empty array makes this range empty, so nothing is added.
        for (index in 0..length - 1) {
            val notification = ACNotification()
            val jsonObject = jsonArray.getJSONObject(index)
            notification.fromJSON(jsonObject)
            list.add(notification)
            Log.e(TAG, "Adding ${notification}")
        }
        if (list.size > 1) {
            list.sortByDescending { it.date }
        }
    }

    override fun toJSON(): JSONObject {
        val obj = toJsonShallow(this)
        if (obj != null) {
            val array = JSONArray()
            for (note in list) {
                array.put(note.toJSON())
            }
            obj.put("list", array)
            return obj
        } else {
            // If the shallow conversion yields null, the result has no "list" key, and fromJSON
            // would then throw on it.
            return JSONObject()
        }
    }

}
