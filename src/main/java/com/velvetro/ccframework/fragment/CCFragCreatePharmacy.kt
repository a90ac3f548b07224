/*
 * A form that lets the user enter a pharmacy name and phone number, then saves them through the
 * host. onCreateView inflates the layout, binds the views, sets the font icons and wires up phone
 * formatting and the buttons. onResume reloads the stored pharmacy into the fields. Save checks
 * that both fields have non-space text, logs an analytics event, saves through the host and goes
 * back. All wiring depends on ccHost, so without a host the layout is shown with no listeners.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEPharmacy
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

/**
 * A fragment to create a contact manually
 */
class CCFragCreatePharmacy : CCBaseFragment() {
    /**
     * The editor-action handler moves focus here to take it away from the phone field.
     */
    internal var parent: LinearLayout? = null
    private var msgTop: TextView? = null
    private var iconBtnSaveContact: TextView? = null
    private var iconBtnCancel: TextView? = null
    private var groupName: RelativeLayout? = null
    private var groupPhone: RelativeLayout? = null
    private var btnSaveContact: LinearLayout? = null
    private var btnCancel: LinearLayout? = null

    internal var nameEdit: EditText? = null
    internal var phoneEdit: EditText? = null
    /**
     * Set from the host on every resume, then replaced by the new entity after a save.
     */
    internal var pharmacy: SCEPharmacy? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val rootView = inflater.inflate(R.layout.ac_frag_contact_create, container, false)
        val ccHost = this.ccHost
        // With no host, the title, icons and listeners are all skipped and the bare layout is
        // returned.
        if (ccHost != null) {
            //find views
            this.title = ccHost.getString(R.string.title_create_contact)

            parent = rootView.findViewById(R.id.section_input)
            msgTop = rootView.findViewById(R.id.msg_top)
            iconBtnSaveContact = rootView.findViewById(R.id.btn_save_contact_icon)
            iconBtnCancel = rootView.findViewById(R.id.btn_cancel_icon)

            groupName = rootView.findViewById(R.id.group_name)
            groupPhone = rootView.findViewById(R.id.group_phone)

            btnSaveContact = rootView.findViewById(R.id.btn_save_contact)
            btnCancel = rootView.findViewById(R.id.btn_cancel)

            nameEdit = rootView.findViewById(R.id.edit_name)
            phoneEdit = rootView.findViewById(R.id.edit_phone)

            //icons
            iconBtnSaveContact?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnSaveContact?.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-chevron-circle-right")
            iconBtnCancel?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnCancel?.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-times")

            phoneEdit?.run {
                // The watcher reformats the number as the user types, so the saved phone string
                // includes that formatting.
                addTextChangedListener(PhoneNumberFormattingTextWatcher())
                onFocusChangeListener = MyFocusChangeListener()

                // Any editor action, such as Done, moves focus away and hides the keyboard;
                // returning false lets the default handling still run.
                setOnEditorActionListener { v, actionId, event ->
                    this@CCFragCreatePharmacy.parent?.requestFocus()
                    ccHost.hideKeyboard(ccHost, this)
                    false
                }
            }
            //listeners
            btnSaveContact?.setOnClickListener {
                //save new contact information
                val name = nameEdit
                val phone = phoneEdit

                // Both fields must pass hasEnteredSomething; a name of "   " fails and shows the
                // toast instead of saving.
                if (name != null && hasEnteredSomething(name) && phone != null && hasEnteredSomething(phone)) {
                    firebaseEvent("update_meds", "type" to ccHost.getString(R.string.analytics_event_value_save), "field" to ccHost.getString(R.string.analytics_event_value_pharmacy))
                    //create contact
                    val mEntity = SCEPharmacy()
                    // The raw text is stored as typed, including any leading or trailing spaces.
                    mEntity.name = name.text.toString()
                    mEntity.phone = phone.text.toString()
                    ccHost.savePharmacy(mEntity)
                    // Saving happens before navigating back, so the host holds the new pharmacy
                    // when the previous screen resumes.
                    ccHost.onBackPressed()
                    pharmacy = mEntity
                } else {
                    //saving contact with invalid info
                    toast(ccHost.getString(R.string.toast_please_enter_valid_name_number))
                }
            }
            btnCancel?.setOnClickListener {
                ccHost.onBackPressed()
            }
        }

        return rootView
    }

    /**
     * Returns true at the first character that is not a plain space: "  a " returns true at index
     * 2, "   " returns false, and a tab counts as entered text. A null or empty field returns
     * false.
     */
    fun hasEnteredSomething(editText: EditText?): Boolean {
        if (editText?.text == null) {
            return false
        }
        if (editText.text.toString() == "") {
            return false
        }
        val str = editText.text.toString()
        val strLength = str.length
        (0 until strLength).forEach { i ->
            if (str[i] != ' ') {
                return true
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        //gather data and update views
        val ccHost = this.ccHost
        if (ccHost != null) {
            msgTop?.text = ccHost.getString(R.string.tagline_create_pharmacy)

            // This runs on every resume, so stored values overwrite what is in the fields; if the
            // host has no pharmacy, the fields keep their current text.
            pharmacy = ccHost.getPharmacy()

            nameEdit?.hint = ccHost.getString(R.string.label_pharmacy_name)
            phoneEdit?.hint = ccHost.getString(R.string.hint_phone_number)

            pharmacy?.let { contact ->
                nameEdit?.setText(contact.name)
                phoneEdit?.setText(contact.phone)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Logged on every start; with no host the screen name is an empty string.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_pharmacy_create_contact))
    }

    /**
     * Attached only to phoneEdit, so its cursor shows only while the field has focus.
     */
    private inner class MyFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v is EditText) {
                v.isCursorVisible = hasFocus
            }
        }
    }
}
