package com.velvetro.ccframework.action

import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.ccframework.CCHostActivity

/**
 * Shows an API alert by its resource key; false when no resource is set or no alert is found for
 * it.
 */
class CCShowAlertAction(ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_SHOW_ALERT) {
    var style = ""
    protected var ccHost = ccHost
    var resource: String? = null

    override fun execute(): Boolean {
        val resourceTemp = resource ?: return false
        val alert = ccHost.getApiContentProvider()?.getApiAlert(resourceTemp)
        if (alert != null) {
            val materialDialog = MaterialDialog(ccHost)
                    .title(text = alert.title)
                    .message(text = alert.message)

            for (button in alert.ccButtons) {
                // Each button replaces the single positive slot, so only the last button in
                // ccButtons ends up on the dialog.
                materialDialog.positiveButton(text = button.title) { _ ->
                    val theHandler = button.makeCCAction(ccHost)
                    ccHost.firebaseEvent("select_from_alert", "title" to alert.title, "item" to (button.title
                            ?: ""))
                    theHandler.subclassAction.execute()
                }
            }
            // The cancel button only logs the event; closing the dialog is left to the dialog
            // itself.
            materialDialog.negativeButton(text = alert.cancel_button_title) {
                ccHost.firebaseEvent("select_from_alert", "title" to alert.title, "item" to alert.cancel_button_title)
            }
            materialDialog.show()
            return true
        }
        return false
    }

    companion object {
        private const val TAG = "CCShowAlertAction"
        const val ACTION_TYPE_SHOW_ALERT = "ccShowAlert"
    }
}
