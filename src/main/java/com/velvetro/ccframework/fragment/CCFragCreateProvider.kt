/*
 * Lets the user enter a name and phone number for a doctor or dentist and attach it to a stored
 * health profile. The caller sets the health profile id and provider type before the fragment is
 * shown. onResume loads the profile list from the host, finds the profile by id, sets the prompt
 * and pre-fills any existing provider of that type. The save button reads the profile and list
 * that onResume loaded, adds a new provider, saves the list and goes back.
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
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

class CCFragCreateProvider : CCBaseFragment() {

    private var parent: LinearLayout? = null
    private var msgTop: TextView? = null
    private var iconBtnSaveContact: TextView? = null
    private var iconBtnCancel: TextView? = null
    private var groupName: RelativeLayout? = null
    private var groupPhone: RelativeLayout? = null
    private var btnSaveContact: LinearLayout? = null
    private var btnCancel: LinearLayout? = null
    private var nameEdit: EditText? = null
    private var phoneEdit: EditText? = null

    internal var provider: SCEProvider? = null
    internal var healthProfileId: String? = null
    /**
     * Replaced and reloaded on every onResume. The save handler reads it, so it stays null if
     * there is no host.
     */
    internal var healthProfileList: SCEHealthProfileList? = null
    /**
     * Null when no profile matches healthProfileId. Save then adds nothing but still saves the
     * list and goes back.
     */
    internal var healthProfile: SCEHealthProfile? = null
    /**
     * Only PRIMARYCARE selects the doctor texts. Null or any other value gets the dentist prompt,
     * analytics value and screen name.
     */
    internal var providerType: SCEProvider.ProviderType? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Alias so the click and editor lambdas can name the fragment's members explicitly.
        val fragment = this@CCFragCreateProvider
        val rootView = inflater.inflate(R.layout.ac_frag_contact_create, container, false)
        val host = ccHost
        // Without a host, the bare layout is returned with no views bound and no listeners set.
        // All view fields stay null, so later safe calls do nothing.
        if (host != null) {
            title = host.getString(R.string.title_create_contact)
            parent = rootView.findViewById<View>(R.id.section_input) as LinearLayout?
            msgTop = rootView.findViewById<View>(R.id.msg_top) as TextView?
            iconBtnSaveContact = rootView.findViewById<View>(R.id.btn_save_contact_icon) as TextView?
            iconBtnCancel = rootView.findViewById<View>(R.id.btn_cancel_icon) as TextView?
            groupName = rootView.findViewById<View>(R.id.group_name) as RelativeLayout?
            groupPhone = rootView.findViewById<View>(R.id.group_phone) as RelativeLayout?
            btnSaveContact = rootView.findViewById<View>(R.id.btn_save_contact) as LinearLayout?
            btnCancel = rootView.findViewById<View>(R.id.btn_cancel) as LinearLayout?
            nameEdit = rootView.findViewById<View>(R.id.edit_name) as EditText?
            phoneEdit = rootView.findViewById<View>(R.id.edit_phone) as EditText?

            iconBtnSaveContact?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            // The typeface is set before the glyph text from the fontawesome icon set. The same
            // order is used for the cancel icon.
            iconBtnSaveContact?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-chevron-circle-right")

            iconBtnCancel?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnCancel?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-times")

            // sets the phone styling
            phoneEdit?.let { phoneEdit ->
                phoneEdit.addTextChangedListener(PhoneNumberFormattingTextWatcher())
                phoneEdit.onFocusChangeListener = MyFocusChangeListener()
                // An editor action such as Done moves focus to the input section and hides the
                // keyboard. Returning false leaves the action unconsumed.
                phoneEdit.setOnEditorActionListener { v, actionId, event ->
                    fragment.parent?.requestFocus()
                    host.hideKeyboard(host, phoneEdit)
                    false
                }
            }

            btnSaveContact?.setOnClickListener {
                // check to see if I should save
                var shouldSave = false

                // Both fields must hold at least one non-space character. For example, name "Ann"
                // with phone "   " is rejected and the toast is shown.
                if (nameEdit != null && fragment.hasEnteredSomething(nameEdit!!) && phoneEdit != null && fragment.hasEnteredSomething(phoneEdit!!)) {
                    shouldSave = true
                }

                if (shouldSave) {
                    val eventValue: Int
                    // A null providerType falls through to the dentist analytics value.
                    if (fragment.providerType === SCEProvider.ProviderType.PRIMARYCARE) {
                        eventValue = R.string.analytics_event_value_doctor
                    } else {
                        eventValue = R.string.analytics_event_value_dentist
                    }
                    fragment.firebaseEvent("update_profile", "field" to host.getString(eventValue))

                    // A fresh provider object is built on each save from the current field text.
                    // The pre-filled values from onResume are only copied into the fields.
                    fragment.provider = SCEProvider()
                    fragment.provider?.type = fragment.providerType
                    fragment.provider?.name = nameEdit?.text.toString()
                    fragment.provider?.phone = phoneEdit?.text.toString()

                    fragment.provider?.let { provider ->
                        fragment.healthProfile?.addProvider(provider)
                    }

                    fragment.healthProfile?.let { healthProfile ->
                        fragment.healthProfileList?.updateHealthProfile(healthProfile)
                    }
                    // Order matters here. The provider is added to the profile, the profile is
                    // pushed into the list, and then the list is saved through the host.
                    fragment.healthProfileList?.save(host)

                    // The screen is left only after a successful save. The blank-field path below
                    // stays on screen.
                    host.onBackPressed()
                } else {
                    val string = host.getString(R.string.toast_please_enter_valid_name_number)
                    fragment.toast(string)
                }
            }

            btnCancel?.setOnClickListener { host.onBackPressed() }

        }
        return rootView
    }

    /**
     * Sets the health profile whose provider is edited; set this before the fragment is shown.
     *
     * @param healthProfileId id of the health profile
     */
    fun setHealthProfileId(healthProfileId: String) {
        this.healthProfileId = healthProfileId
    }

    /**
     * Sets which kind of provider (doctor or dentist) is created.
     *
     * @param providerType [SCEProvider.ProviderType]
     */
    fun setProviderType(providerType: SCEProvider.ProviderType) {
        this.providerType = providerType
    }

    /**
     * Checks whether the field contains anything other than spaces.
     */
    private fun hasEnteredSomething(editText: EditText): Boolean {
        // Null or empty text counts as nothing entered.
        if (editText.getText() == null) {
            return false
        } else if (editText.getText().toString() == "") {
            return false
        }
        // curr entered stuff
        val what = editText.getText().toString()
        // Returns at the first character that is not a space. For "  5" this happens at index 2.
        // Only ' ' counts as blank, so a tab or newline counts as entered.
        for (i in 0 until what.length) {
            val ch = what.get(i)
            if (ch != ' ') {
                return true
            }
        }

        return false
    }

    override fun onResume() {
        super.onResume()

        ccHost?.let { host ->

            this.healthProfileList = SCEHealthProfileList() // do this first!!
            this.healthProfileList?.load(host)

            // grab the healthProfile
            this.healthProfile = healthProfileList?.getHealthProfile(healthProfileId)
            // set label
            this.healthProfile?.let { healthProfile ->
                if (providerType === SCEProvider.ProviderType.PRIMARYCARE) {
                    // The prompt is built from a string array with the profile as context. If the
                    // profile already has a provider of this type, its name and phone overwrite
                    // the fields on every resume.
                    this.msgTop?.text = host.getFlexibleString(R.array.with_context_enter_name_for_doctor, healthProfile)
                    providerType?.let { providerType ->
                        if (healthProfile?.getProvider(providerType) != null) {
                            nameEdit?.setText(healthProfile.getProvider(providerType)?.name)
                            phoneEdit?.setText(healthProfile.getProvider(providerType)?.phone)
                        }
                    }

                } else {
                    // Dentist branch, used for every type except PRIMARYCARE. Pre-filling works
                    // the same way as in the doctor branch.
                    this.msgTop?.text = host.getFlexibleString(R.array.with_context_enter_name_for_dentist, healthProfile)
                    providerType?.let { providerType ->
                        if (healthProfile?.getProvider(providerType) != null) {
                            nameEdit?.setText(healthProfile.getProvider(providerType)?.name)
                            phoneEdit?.setText(healthProfile.getProvider(providerType)?.phone)
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Uses the same doctor-or-dentist rule as the save analytics. A missing host yields a null
        // screen name, which is still passed on.
        val screenName: String? = if (providerType === SCEProvider.ProviderType.PRIMARYCARE) {
            ccHost?.getString(R.string.analytics_screen_doctor_create_contact)
        } else {
            ccHost?.getString(R.string.analytics_screen_dentist_create_contact)
        }
        firebaseScreenView(screenName)
    }

    /**
     * Attached only to the phone field. Its cursor is shown only while the field has focus.
     */
    private inner class MyFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v is EditText) {
                v.isCursorVisible = hasFocus
            }
        }
    }
}
