/*
 * Builds a list of switches for notification topics from the host's notifications menu. Each
 * switch starts from the saved preference for its topic, or from the menu's default if none is
 * saved. On every pause, the switch states are written back to a JSON file and changed topics are
 * subscribed or unsubscribed. onCreateView fills the adapter field that saveNotificationPrefs
 * later reads. While that field is null, saving does nothing. Section titles share the adapter's
 * list with the switch rows, so saving skips any item that is not ACSwitchData.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACSectionSwitchAdapter
import com.velvetro.acframework.data.ACSwitchData
import com.velvetro.acframework.getFileJson
import com.velvetro.acframework.putFileJson
import org.json.JSONObject

class CCNotificationSettingsFragment : CCBaseFragment() {

    var adapter: ACSectionSwitchAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.ac_frag_notification_settings, container, false)
        val list: ListView = v.findViewById(R.id.list) as ListView
        val ccHost = this.ccHost
        if (ccHost!=null) {

            adapter = ACSectionSwitchAdapter(inflater, ccHost)
            list.adapter = adapter

            val menuID = ccHost.apiContentProvider?.apiVer?.notifications_menu
            val menu = ccHost.apiContentProvider?.getApiMenu(menuID)
            val prefs = readNotificationPrefs()

            // When no menu is found, the view is returned with its empty adapter already attached,
            // and saving will then write an empty JSON object.
            if (menu == null) return v

            menu.sections?.forEach {
                if (it.hdr_title != null) {
                    adapter?.list?.add(it.hdr_title!!)
                }
                it.elements?.forEach {
                    // Elements without a topic all get the key "missing", so they share one saved
                    // preference and the last one written on save wins.
                    val topic = it.getValueByName("topic")?.asString() ?: "missing"
                    val enabledPref = prefs[topic]
                    // Topics without a saved preference fall back to the menu's default
                    val data =
                            if (enabledPref == null) {
                                val newData = ACSwitchData(topic, it.title ?: "MISSING_TOPIC", false)
                                // A topic with no saved choice takes the element's
                                // "shouldSubscribe" value, and stays off if that value is absent.
                                newData.enable = it.getValueByName("shouldSubscribe")?.asBoolean() ?: false
                                newData
                            } else {
                                ACSwitchData(topic, it.title ?: "MISSING_TOPIC", enabledPref)
                            }
                    adapter?.list?.add(data)
                }
            }
        }
        return v
    }

    override fun onPause(){
        super.onPause()
        // Saving runs on each pause, so preferences and subscriptions follow the switches whenever
        // the screen is left.
        saveNotificationPrefs()
    }

    private fun readNotificationPrefs() :  MutableMap<String, Boolean> {
        val result = mutableMapOf<String, Boolean>()
        // Every key in the file is read with getBoolean, which throws a JSONException for a value
        // that is not a boolean or "true"/"false". Nothing here catches it, so the exception
        // escapes onCreateView.
        val prefJson= this.ccHost.getFileJson(FILE_NAME)
        if (prefJson!=null) {
            prefJson.keys().forEach {
                result[it] = prefJson.getBoolean(it)
            }
        }
        return result
    }

    private fun saveNotificationPrefs(){
        try{
            if (adapter!=null) {
                val writeJson = JSONObject()
                (0 until adapter!!.count).forEach {
                    val pref = adapter!!.getItem(it)
                    if (pref is ACSwitchData) {
                        writeJson.put(pref.key, pref.enable)
                        // Every switch state is written to the JSON, but only switches marked
                        // changed call the host to subscribe or unsubscribe.
                        if (pref.changed) {
                            if (pref.enable) {
                                acHost?.subscribeToTopic(pref.key)
                            } else {
                                acHost?.unsubscribeToTopic(pref.key)
                            }
                        }
                    }
                }
                // The file is replaced with just the switches now shown, so topics that are no
                // longer in the menu drop out of it.
                this.ccHost.putFileJson(FILE_NAME, writeJson)
            }
        } catch (ex: Exception){
            Log.e(TAG, ex.message)
            toast("Error Updating Preferences: ${ex.message}")
        }
    }

    companion object {
        private const val TAG = "CCNotifSettingsFrag"
        private const val FILE_NAME = "notificationPrefs.json"
    }
}
