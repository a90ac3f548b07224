/*
 * Builds a geo URI from either a free-form address or coordinates plus address parts, then starts
 * the Google Maps activity with it from the host.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri

import com.velvetro.acframework.ACHostActivity

class ACShowMapAction(host: ACHostActivity) : ACAction(host, ACTION_TYPE_SHOW_MAP) {
    companion object {
        private val TAG = "ACShowMapAction"
        val ACTION_TYPE_SHOW_MAP = "showMap"
    }

    var lat = "0"
    var lon = "0"
    var title = ""
    var city = ""
    var state = ""
    var zip = ""
    var address: String? = null
    var streetAddress = ""

    override fun execute(): Boolean {
        var q = ""
        // A non-null address wins and the coordinates are ignored; otherwise lat "1", lon "2",
        // title "Cafe", street "Main St", city "Town", state "ST", zip "123" gives "geo:1,2?q=Cafe
        // Main St, Town, ST 123".
        q = if (address != null) {
            "geo:0,0?q=" + address
        } else {
            "geo:" + lat + "," + lon + "?q=" + title + " " + streetAddress + ", " + city + ", " + state + " " + zip
        }

        val geo = Uri.parse(q)
        val mapIntent = Intent(Intent.ACTION_VIEW, geo)
        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        host.startActivity(mapIntent)
        return true
    }
}
