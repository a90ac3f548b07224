/*
 * Keeps a list of favorited contacts as one JSON array string under a single key in the host
 * activity's private "HostActivity" shared preferences. Every read parses the whole stored string
 * into new CFContactStub objects, and every change reads that list, edits it in memory, and writes
 * the whole array back with an asynchronous apply. The marker text "EMPTY" means no list, both as
 * the default for a missing key and after clearList. Long ids are turned into strings before
 * lookup, so a null Long is matched as the text "null".
 */
package com.velvetro.cfframework.util

import android.content.Context

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.cfframework.model.CFContact
import com.google.gson.JsonSyntaxException

import org.json.JSONArray

class CFPrefsHelper(val ccHost: CCHostActivity) {

    fun isFavorited(id: Long?): Boolean {
        return isFavorited(id.toString())
    }

    fun isFavorited(id: String?): Boolean {
        return getMutableList().any{ c -> c.id == id }
    }

    fun saveFavorite(contact: CFContact) {
        val fav = CFContactStub().apply {
            id = contact.id.toString()
            subtitle = contact.subtitle ?: ""
            title = contact.title ?: ""
        }
        saveFavorite(fav)
    }

    fun saveFavorite(stub: CFContactStub) {
        val list = getMutableList()
        // An id already in the list is not added again, but the unchanged list is still written
        // back.
        if (!list.any { o -> o.id == stub.id }) {
            list.add(stub)
        }
        writeList(list)
    }

    fun removeFavorite(id: Long?) {
        removeFavorite(id.toString())
    }

    fun removeFavorite(id: String) {
        val list = getMutableList()
        // Removes every stub with this id; an unknown id leaves the list as it was, and it is
        // rewritten anyway.
        list.removeAll { c -> c.id == id }
        writeList(list)
    }

    fun clearList() {
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Stores the marker instead of removing the key; a missing key also reads as the marker,
        // so both give an empty list.
        editor.putString(CF_FAVORITES_KEY, "EMPTY")
        editor.apply()
    }

    fun getList(): List<CFContactStub> {
        return getMutableList().toList()
    }

    private fun getMutableList(): MutableList<CFContactStub> {
        val list = mutableListOf<CFContactStub>()
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val listStr: String? = prefs.getString(CF_FAVORITES_KEY, "EMPTY")
        if (listStr != "EMPTY") {
            try {
                val jsa = JSONArray(listStr)
                // For a stored "[]" the length is 0, so the range 0..-1 is empty and nothing is
                // added.
                for (i in 0..(jsa.length() - 1)) {
                    val jso = jsa.getJSONObject(i)
                    val contact = CFContactStub(jso)
                    list.add(contact)
                }
            } catch (ex: JsonSyntaxException) {
                ex.printStackTrace()
            }
        }
        return list
    }

    private fun writeList(data: List<CFContactStub>) {
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val jsa = JSONArray()
        for (c in data) {
            jsa.put(c.toJSON())
        }
        val listStr = jsa.toString()
        editor.putString(CF_FAVORITES_KEY, listStr)
        editor.apply()
    }

    companion object {
        private const val TAG = "CFPrefsHelper"
        private const val CF_FAVORITES_KEY = "savedfavorites"
    }
}
