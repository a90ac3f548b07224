/*
 * Fragment that shows a feedback form with name, phone, email and message fields, and sends the
 * entries as an email through ACSendEmailAction. onCreateView looks up every view into nullable
 * fields and then, only when a host is present, sets the title, icons and both click handlers.
 * When send is clicked, getTextFromEdittext turns empty fields into null. That null decides
 * whether sending is allowed and which lines go into the message body. extraRecipient is read when
 * send is clicked, so setExtraRecipient takes effect whenever it is called before that click.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.content.pm.PackageManager

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R

class CCFragFeedback : CCBaseFragment() {
    protected var nameEdit: EditText? = null
    protected var nameEditLabel: TextView? = null
    protected var phoneEdit: EditText? = null
    protected var phoneEditLabel: TextView? = null
    protected var emailEdit: EditText? = null
    protected var emailEditLabel: TextView? = null
    protected var feedbackEdit: EditText? = null
    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    private var btnSendFeedback: LinearLayout? = null
    private var iconBtnSendFeedback: TextView? = null
    private var parent: LinearLayout? = null
    /**
     * Optional extra address for the email, added only when it is non-null and non-empty.
     */
    private var extraRecipient: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val layoutView = inflater.inflate(R.layout.ac_frag_feedback, container, false)
        nameEdit = layoutView.findViewById(R.id.name_edit)
        nameEditLabel = layoutView.findViewById(R.id.name_edit_label)
        phoneEdit = layoutView.findViewById(R.id.phone_edit)
        phoneEditLabel = layoutView.findViewById(R.id.phone_edit_label)
        emailEdit = layoutView.findViewById(R.id.email_edit)
        emailEditLabel = layoutView.findViewById(R.id.email_edit_label)
        feedbackEdit = layoutView.findViewById(R.id.feedback_edit)
        btnMainMenu = layoutView.findViewById(R.id.btn_main_menu)
        iconBtnMainMenu = layoutView.findViewById(R.id.btn_main_menu_icon)
        btnSendFeedback = layoutView.findViewById(R.id.btn_send)
        iconBtnSendFeedback = layoutView.findViewById(R.id.btn_send_icon)
        parent = layoutView.findViewById(R.id.cells)

        // Reformats the phone number as the user types it.
        phoneEdit?.addTextChangedListener(PhoneNumberFormattingTextWatcher())

        val et = feedbackEdit
        if (et != null) {
            // The Done action plus a plain text class makes the keyboard offer Done instead of a
            // newline key, and setRawInputType leaves the view's existing display settings
            // unchanged.
            et.setImeOptions(EditorInfo.IME_ACTION_DONE)
            et.setRawInputType(InputType.TYPE_CLASS_TEXT)
            et.setOnFocusChangeListener(MyFocusChangeListener())
            et.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(
                    v: TextView,
                    actionId: Int,
                    event: KeyEvent?
                ): Boolean {
                    // Moving focus to the container takes it off the field, so
                    // MyFocusChangeListener hides the cursor. Returning false lets the default
                    // handling of the action still run.
                    if (parent != null) {
                        parent!!.requestFocus()
                    }
                    if (acHost != null) {
                        acHost!!.hideKeyboard(acHost!!, et)
                    }
                    return false
                }
            })
        }

        // If ccHost is null, the title, icons and click handlers are never set, so both buttons do
        // nothing.
        val context = ccHost
        if (context != null) {
            val title = context.getString(R.string.title_feedback)
            this.title = title

            iconBtnMainMenu?.typeface = context.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnMainMenu?.text = context.getIcon(ICONSET_FONTAWESOME, "fa-th")
            btnMainMenu?.setOnClickListener { context.popToRoot() }

            iconBtnSendFeedback?.typeface = context.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnSendFeedback?.text = context.getIcon(ICONSET_FONTAWESOME, "fa-paper-plane")
            btnSendFeedback?.setOnClickListener {
                val feedback = getTextFromEdittext(feedbackEdit)
                // Only empty text is rejected, so a message made only of spaces still passes.
                if (feedback == null) {
                    Toast.makeText(context, context.getString(R.string.toast_please_some_feedback), Toast.LENGTH_SHORT).show()
                } else {
                    firebaseEvent("send_feedback")

                    // The cast requires the host to also be an ACHostActivity, or it throws.
                    val action = ACSendEmailAction(context as ACHostActivity)

                    val name = getTextFromEdittext(nameEdit)
                    val phone = getTextFromEdittext(phoneEdit)
                    val email = getTextFromEdittext(emailEdit)
                    val feedbackMessage = getTextFromEdittext(feedbackEdit)

                    // Each optional line appears only when its field is filled. For example, name
                    // "X", no phone, email "e" and feedback "Hi" give "Name: X<br/><br/>Email:
                    // e<br/><br/>Feedback: Hi".
                    var msg = ""
                    if (name != null) {
                        msg = "Name: $name<br/><br/>"
                    }
                    if (phone != null) {
                        msg += "Phone: $phone<br/><br/>"
                    }
                    if (email != null) {
                        msg += "Email: $email<br/><br/>"
                    }
                    msg = "${msg}Feedback: $feedbackMessage"

                    val appName = context.getString(R.string.app_name)
                    // If the app name is "App" and the version is "1.2", the subject becomes "App
                    // 1.2 Feedback". If the package lookup fails, it falls back to "App Feedback".
                    var versionName = appName
                    try {
                        versionName += " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + " Feedback"
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.e(TAG, "unable to get version name")
                        versionName = "$appName Feedback"
                    }

                    // The value is checked at click time, so a recipient set after the view was
                    // created is still used.
                    if (!extraRecipient.isNullOrEmpty()) {
                        action.addToRecipient(extraRecipient!!)
                    }
                    action.subject = versionName
                    action.message = msg
                    action.execute()
                }
            }
        }
        return layoutView
    }

    /**
     * Returns null both when the view is missing and when its text is empty, so callers treat null
     * as "not filled in".
     */
    internal fun getTextFromEdittext(et: EditText?): String? {
        if (et?.text == null || et?.text?.length == 0) {
            return null
        }
        return et?.getText()?.toString()
    }

    fun setExtraRecipient(extraRecipient: String) {
        this.extraRecipient = extraRecipient
    }

    override fun onStart() {
        super.onStart()
        val host = ccHost
        // Logs a screen view each time the fragment starts. The name passed is null when there is
        // no host.
        firebaseScreenView(host?.getString(R.string.analytics_screen_feedback))
    }

    /**
     * shows the text cursor only while the field has focus
     */
    private inner class MyFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // Only EditText views are affected; other views given this listener are left alone.
            if (v is EditText) {
                v.isCursorVisible = hasFocus
            }
        }
    }

    companion object {
        /**
         * Used as the log tag when the version lookup fails.
         */
        private const val TAG = "CCFragFeedback"
        const val VIEW_NAME = "CCFeedback"
    }
}
