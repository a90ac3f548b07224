/*
 * Opens url in whatever activity handles a view intent for it, returning true when the start call
 * returns and false, after logging, when it throws.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import android.util.Log

class ACOpenURLAction(host: com.velvetro.acframework.ACHostActivity) :
    ACAction(host, ACTION_TYPE_OPEN_URL) {


    companion object {

        private const val TAG = "ACOpenURLAction"

        val ACTION_TYPE_OPEN_URL = "openURL"
    }

    var url: String? = null

    override fun execute(): Boolean {
        try {
            loadInBrowser(url)
            return true
        } catch (ex: Exception) {
            Log.e(TAG, "" + ex.message)
            return false
        }

    }

    /**
     * A null url reaches Uri.parse here, and the exception is caught by execute.
     */
    private fun loadInBrowser(url: String?) {

        val browse = Intent(Intent.ACTION_VIEW)

        browse.data = Uri.parse(url)
        host.startActivity(browse)
    }
}
