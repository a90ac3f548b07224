package com.velvetro.ccframework.action

import android.content.Intent
import com.velvetro.ccframework.CCHostActivity

/**
 * Shares the action's message and url as plain text through the system share sheet, with the
 * title as subject.
 */
class CCShareAction(host: CCHostActivity) : CCAction(host, ACTION_TYPE_SHARE) {
    var title: String? = null
    var message: String? = null
    var url: String? = null

    override fun execute(): Boolean {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // The subject falls back to empty, but a null title still reaches the chooser.
        intent.putExtra(Intent.EXTRA_SUBJECT, title ?: "")
        // Null parts are skipped, so message "Hi" with a null url gives "Hi" and no trailing
        // newline.
        intent.putExtra(Intent.EXTRA_TEXT, listOfNotNull(message, url).joinToString("\n"))
        host.startActivity(Intent.createChooser(intent, title))
        return true
    }

    companion object {
        const val ACTION_TYPE_SHARE = "share"
    }
}
