package com.velvetro.acframework.data.action

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

class ACDialAction(host: com.velvetro.acframework.ACHostActivity) :
    ACAction(host, ACTION_TYPE_DIAL) {

    companion object {
        const val ACTION_TYPE_DIAL = "dial"
    }

    var phone: String? = null

    override fun execute(): Boolean {
        // Returns false when no phone is set or no activity can handle the link.
        val number = phone ?: return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number))
        return try {
            host.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
