package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Telephony

/**
 * Send an SMS, pre-populate the intent with the recipient
 * and preset message and let user send message.
 */
class ACSendSMSAction(host: com.velvetro.acframework.ACHostActivity) :
    ACAction(host, ACTION_TYPE_SEND_SMS) {

    companion object {

        val ACTION_TYPE_SEND_SMS = "sendSMS"
    }

    var message: String? = null
    var recipient: String? = null

    /**
     * Opens the messaging app prefilled; the user still sends the message. Throws if no app
     * handles "sms:", so true only means the activity started.
     */
    override fun execute(): Boolean {
        if (recipient == null) {
            // An empty recipient gives "sms:", opening a compose screen with no address.
            recipient = ""
        }
        val smsuri = "sms:" + recipient
        val url = Uri.parse(smsuri)

        val intent = Intent(Intent.ACTION_VIEW, url)
        if (message == null) {
            message = ""
        }
        intent.putExtra("sms_body", message)
        host.startActivity(intent)
        return true
    }

    /**
     * Uses a hard-coded number instead of recipient, and nothing in this class calls it.
     */
    private fun sendWithDefaultApp(): Boolean {
        var sintent: Intent? = null

        var smsBody: String
        if (Build.VERSION.SDK_INT >= 19) // At least KitKat
        {

            val defaultSmsAppManufacturer = Telephony.Sms.getDefaultSmsPackage(host)

            smsBody = "smsto:" + Uri.encode("5550100199")
            sintent = Intent(
                Intent.ACTION_SENDTO,
                Uri.parse(smsBody)
            )
            sintent.putExtra("sms_body", message)

            // A null default package leaves the intent open to any app that accepts it.
            if (defaultSmsAppManufacturer != null) {
                //Can be null in case that there is no default, then the user would be able to choose
                //any app that support this intent.
                sintent.setPackage(defaultSmsAppManufacturer)
            }
        } else
        {
            val smsIntent = Intent(Intent.ACTION_VIEW)
            // Before API 19 there is no default SMS package lookup, so the messaging app is chosen
            // by MIME type.
            smsIntent.type = "vnd.android-dir/mms-sms"
            smsIntent.putExtra("address", "5550100199")
            smsIntent.putExtra("sms_body", message)
            sintent = smsIntent
        }
        host.startActivity(sintent)

        return true
    }

}
