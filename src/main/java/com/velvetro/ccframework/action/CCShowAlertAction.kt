/*
 * Looks up an alert by its resource key through the host's API content provider and shows it as a
 * MaterialDialog with a title and message. Each alert button becomes a list item. A separate
 * cancel button is also shown. Choosing an item dismisses the dialog, logs a select_from_alert
 * event through the host, then builds that button's action and executes its subclassAction.
 * Returns false when resource is unset or no alert is found.
 */
package com.velvetro.ccframework.action

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.velvetro.ccframework.CCHostActivity

class CCShowAlertAction(ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_SHOW_ALERT) {
    var style = ""
    protected var ccHost = ccHost
    var resource: String? = null

    override fun execute(): Boolean {
        val resourceTemp = resource ?: return false
        // A missing content provider also gives null here, so execute returns false.
        val alert = ccHost.apiContentProvider?.getApiAlert(resourceTemp)
        if (alert != null) {
            val materialDialog = MaterialDialog(ccHost)
                    .title(text = alert.title)
                    .message(text = alert.message)

            // Every button is a list item, so all of them show; picking one closes the dialog and
            // runs that button's action.
            materialDialog.listItems(items = alert.ccButtons.map { it.title ?: "" }) { dialog, index, _ ->
                dialog.dismiss()
                // The index refers to the mapped title list, which keeps the order of ccButtons,
                // so it picks the tapped button.
                val button = alert.ccButtons[index]
                val theHandler = button.makeCCAction(ccHost)
                ccHost.firebaseEvent("select_from_alert", "title" to alert.title, "item" to (button.title
                        ?: ""))
                theHandler.subclassAction.execute()
            }
            materialDialog.negativeButton(text = alert.cancel_button_title) {
                // Cancelling only logs the event; no button action runs.
                ccHost.firebaseEvent("select_from_alert", "title" to alert.title, "item" to alert.cancel_button_title)
            }
            materialDialog.show()
            // True means the dialog was shown, not that any option was picked.
            return true
        }
        return false
    }

    companion object {
        private const val TAG = "CCShowAlertAction"
        const val ACTION_TYPE_SHOW_ALERT = "ccShowAlert"
    }
}
