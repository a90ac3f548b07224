/*
 * Composes an email in a mail app the user picks, by building a mailto URI from the subject, body
 * and recipient fields and starting a chooser for an ACTION_SENDTO intent. The add methods grow
 * comma-separated recipient strings that execute appends as they are, while subject and body are
 * percent-encoded. execute always returns true; a failure only shows a toast.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.text.HtmlCompat

class ACSendEmailAction(host: com.velvetro.acframework.ACHostActivity) :
    ACAction(host, ACTION_TYPE_SEND_EMAIL) {

    companion object {

        const val ACTION_TYPE_SEND_EMAIL = "sendEmail"
        private const val TAG = "ACSendEmailAction"
    }

    var subject: String? = null
    var message: String? = null
    var toRecipients: String? = null
    var ccRecipients: String? = null
    var bccRecipients: String? = null

    /**
     * Joins with commas: adding a and then b gives a,b.
     */
    fun addToRecipient(recipient: String) {
        this.toRecipients = if (this.toRecipients == null) {
            recipient
        } else {
            toRecipients + "," + recipient
        }
    }

    fun addCcRecipient(recipient: String) {
        this.ccRecipients = if (ccRecipients == null) {
            recipient
        } else {
            ccRecipients + "," + recipient
        }
    }

    fun addBccRecipient(recipient: String) {
        this.bccRecipients = if (this.bccRecipients == null) {
            recipient
        } else {
            bccRecipients + "," + recipient
        }
    }

    override fun execute(): Boolean {

        try {
            // The defaults are written back into the fields, so after execute message and subject
            // are never null and the body parameter is always appended.
            this.message = this.message ?: " "
            this.subject = this.subject ?: ""
            val builder = StringBuilder(255)
            builder.append("mailto:")


            // Recipients are not encoded; with no To recipients the URI starts mailto:?subject=.
            toRecipients?.let {
                builder.append(it)
            }

            builder.append("?subject=")
            // Uri.encode escapes spaces as %20, so the subject Hi there becomes Hi%20there.
            builder.append(Uri.encode(subject))

            ccRecipients?.let {
                builder.append("&cc=")
                builder.append(it)
            }
            bccRecipients?.let {
                builder.append("&bcc=")
                builder.append(it)
            }

            message?.let {

                builder.append("&body=")
                // The message is read as HTML and reduced to plain text before encoding, so tags
                // are dropped and entities such as &amp; become their characters.
                builder.append(Uri.encode(HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()))
            }

            Log.i(TAG, "" + builder.toString())


            val emailIntent =
                Intent(Intent.ACTION_SENDTO, Uri.parse(builder.toString()))



            host.startActivity(Intent.createChooser(emailIntent, "Send Mail..."))


        } catch (ex: Exception) {
            toast("Failed to Send Email " + ex.message)
            ex.printStackTrace()
        }

        return true
    }
}
