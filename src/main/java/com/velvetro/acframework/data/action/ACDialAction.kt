package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri

class ACDialAction(host: com.velvetro.acframework.ACHostActivity) :
    ACAction(host, ACTION_TYPE_DIAL) {

    companion object {
        const val ACTION_TYPE_DIAL = "dial"
    }

    var phone: String? = null

    override fun execute(): Boolean {
        // A null phone becomes the literal "tel:null". Exceptions are not caught, and true is
        // always returned.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone))
        host.startActivity(intent)
        return true
    }
}
