package com.velvetro.acframework.data.action

import android.os.CountDownTimer

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACAlert
import org.json.JSONObject

class ACShowAlertAction(host: ACHostActivity) : ACAction(host, ACTION_TYPE_SHOW_ALERT) {
    companion object {
        const val ACTION_TYPE_SHOW_ALERT = "acShowAlert"
        private val TAG = ""
    }

    val alert = ACAlert(host)

    // The alert is read from the action's own JSON (title, message, buttons...).
    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)
        alert.fromJSON(jso)
    }

    override fun execute(): Boolean {
        val dialog = MaterialDialog(host)
        dialog.title(text = alert.title)
        dialog.message(text = alert.message)

        // A button read from JSON holds a base action, which runs as its subclass; a push alert's
        // buttons hold their subclassed actions already.
        fun run(action: ACAction?) =
            (if (action != null && action::class == ACAction::class) action.subclassAction else action)?.execute() ?: false

        // A single button is shown as the positive button; several buttons are shown as list items
        // so that each keeps its own title and click handler.
        if (alert.buttons.count() > 1) {
            dialog.listItems(items = alert.buttons.map { it.layout?.title ?: "" }) { _, index, _ ->
                run(alert.buttons.elementAt(index).action)
            }
        } else alert.buttons.forEach { button ->
            val buttonName = button.layout?.title ?: ""
            dialog.positiveButton(text = buttonName, click = {
                run(button.action)
            })
        }

        // An empty cancel title means no negative button is shown.
        if (alert.cancel_button_title.isNotEmpty()) {
            dialog.negativeButton(text = alert.cancel_button_title, click = {})
        }

        // Dismiss the dialog automatically once the timeout elapses
        if (alert.timeout > 0) {
            // Interval equals the total, so onTick has nothing to do and onFinish fires once after
            // timeout milliseconds.
            object : CountDownTimer(alert.timeout, alert.timeout) {

                override fun onTick(millisUntilFinished: Long) {
                    // Do nothing
                }

                override fun onFinish() {
                    dialog.dismiss()
                }
            }.start()
        }

        dialog.show()
        return true
    }
}
