/*
 * Builds a geo: URI and opens it directly in the Google Maps activity. A set query takes priority
 * over resource. Otherwise the contact for resource is looked up, and its custom_map_url, then its
 * custom_map_url2, is used as-is if it starts with "geo:". Failing that, the URI is built from the
 * contact's coordinates and map address. Returns false when neither query nor resource is set, or
 * when the contact is not found.
 */
package com.velvetro.ccframework.action

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.ccapi.model.view.CCAPIContact

class CCShowMapAction(private val ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_CC_SHOW_MAP) {
    var query :String? = null
    var resource:String? = null

    override fun execute(): Boolean {
        val uriString = if (query!=null){
            // For example, query "pharmacy" gives "geo:0,0?q=pharmacy".
            buildUriPrefix("0", "0")+query
        } else {
            val theResource= resource
            if (theResource==null){
                Log.e(TAG, "missing query and resource");
                return false
            }
            val contact = ccHost.apiContentProvider?.getApiContact(theResource)
            if (contact != null) {
                // A custom URL that does not start with "geo:" is ignored, and the code falls back
                // to buildUri.
                if (contact.custom_map_url != null || contact.custom_map_url2 != null) {
                    if (contact.custom_map_url != null && contact.custom_map_url!!.startsWith("geo:")) { //leniency
                        contact.custom_map_url ?: ""
                    } else if (contact.custom_map_url2 != null && contact.custom_map_url2!!.startsWith("geo:")) { //leniency
                        contact.custom_map_url2 ?: ""
                    } else {
                        buildUri(contact)
                    }
                } else {
                    buildUri(contact)
                }
            } else {
                return false
            }
        }
        Log.e(TAG, "uri= $uriString")

        val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
        // This pins the intent to the Maps app; if that activity is absent, startActivity throws
        // ActivityNotFoundException, which is not caught here.
        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        ccHost.startActivity(mapIntent)

        return true
    }

    private fun buildUri(contact: CCAPIContact) : String{
        // If either coordinate is missing, both become 0, so the map relies on the address alone.
        if (contact.latitude == null || contact.longitude==null){
            return buildUriPrefix( "0", "0") + contact.buildMapAddress();
        }
        else {
            // For example, latitude "51.5" and longitude "-0.12" give "geo:51.5,-0.12?q=" followed
            // by the address.
            return buildUriPrefix( contact.latitude?:"0", contact.longitude?:"0") + contact.buildMapAddress()
        }
    }

    private fun buildUriPrefix(lat:String, lon:String): String {
        return "geo:$lat,$lon?q="
    }

    companion object {
        const val TAG = "CCShowMapAction"
        const val ACTION_TYPE_CC_SHOW_MAP = "ccShowMap"
    }
}
