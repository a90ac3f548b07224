/*
 * Shows the primary-care doctor and the dentist stored on one health profile, and lets the user
 * add, call or remove each of them. onCreateView binds the views and icon fonts. onResume then
 * calls refreshProvidersState, which reloads the profile list from storage, fills in the name
 * labels and attaches row listeners from buildOnClickListener, with DialogContents chosen by
 * whether a provider is present. The dialog's two buttons either import a contact or open
 * CCFragCreateProvider, or else dial or remove the provider. After a change they save the list and
 * call refreshProvidersState again, so each row's listener matches the new state.
 * setHealthProfileId has to run before onResume because the profile lookup uses healthProfileId.
 */
package com.velvetro.ccframework.fragment

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_IONICONS

class CCFragDoctorsSpecialists : CCBaseFragment() {

    /**
     * Key passed unchanged to getHealthProfile in refreshProvidersState; it stays null unless
     * setHealthProfileId is called.
     */
    internal var healthProfileId: String? = null
    /**
     * This and the btn1/btn2 fields below are reassigned every time a dialog is built, so they
     * always refer to the views of the most recently opened dialog.
     */
    internal var dialogTitle: TextView? = null

    private var msgTop: TextView? = null
    private var btnDoctor: RelativeLayout? = null
    private var doctorName: TextView? = null
    private var disclosureBtnDoctor: TextView? = null
    private var btnDentist: RelativeLayout? = null
    private var dentistName: TextView? = null
    private var disclosureBtnDentist: TextView? = null
    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    /**
     * These four are replaced on every refreshProvidersState call from what is saved, so edits
     * that were never saved do not survive a refresh.
     */
    internal var healthProfileList: SCEHealthProfileList? = null
    internal var healthProfile: SCEHealthProfile? = null
    internal var providerDoctor: SCEProvider? = null
    internal var providerDentist: SCEProvider? = null

    internal var btn1: LinearLayout? = null
    internal var btn1Icon: TextView? = null
    internal var btn1Text: TextView? = null
    internal var btn2: LinearLayout? = null
    internal var btn2Icon: TextView? = null
    internal var btn2Text: TextView? = null

    internal var ionicons: Typeface? = null
    internal var fontAwesome: Typeface? = null

    /**
     * Views are only looked up when ccHost is non-null; otherwise the inflated layout is returned
     * unbound, every view field stays null and the later ?. calls on them do nothing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        super.onCreateView(inflater, container, savedState)
        val layout = inflater.inflate(R.layout.ac_frag_doctors_specialists, container, false)
        // A local copy, so the null check below applies to one stable value for the rest of the
        // method.
        val ccHost = ccHost
        if( ccHost != null ) {
            title = ccHost!!.getString(R.string.title_doctors)
            msgTop = layout.findViewById(R.id.msg_top) as TextView?
            btnDoctor = layout.findViewById(R.id.btn_doctor) as RelativeLayout?
            btnDentist = layout.findViewById(R.id.btn_dentist) as RelativeLayout?
            doctorName = layout.findViewById(R.id.doctor_name) as TextView?
            dentistName = layout.findViewById(R.id.dentist_name) as TextView?
            btnMainMenu = layout.findViewById(R.id.btn_main_menu) as LinearLayout?
            disclosureBtnDoctor = layout.findViewById(R.id.doctor_disclosure) as TextView?
            disclosureBtnDentist = layout.findViewById(R.id.dentist_disclosure) as TextView?
            iconBtnMainMenu = layout.findViewById(R.id.btn_main_menu_icon) as TextView?
            iconBtnMainMenu?.setTypeface(ccHost!!.typefaceManager?.getTypefaceSafe("fontawesome"))
            // The first argument to getIcon picks the icon set. It is ICONSET_FONTAWESOME for the
            // fontawesome names used here and ICONSET_IONICONS for the ionicons names in the dialog.
            iconBtnMainMenu?.text = ccHost!!.getIcon(ICONSET_FONTAWESOME, "fa-th")
            disclosureBtnDoctor?.setTypeface(ccHost!!.typefaceManager?.getTypefaceSafe("fontawesome"))
            disclosureBtnDoctor?.text = ccHost!!.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            disclosureBtnDentist?.setTypeface(ccHost!!.typefaceManager?.getTypefaceSafe("fontawesome"))
            disclosureBtnDentist?.text = ccHost!!.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            // Tapping the main-menu button calls popToRoot on the host.
            btnMainMenu?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    ccHost!!.popToRoot()
                }
            })
        }
        return layout
    }

    /**
     * Call this before the fragment resumes; CCFragCreateProvider is handed the same id when it is
     * opened from the dialog.
     */
    fun setHealthProfileId(healthProfileId: String) {
        this.healthProfileId = healthProfileId
    }

    /**
     * Returns a listener that builds a fresh dialog on each tap. occupied selects the button
     * behaviour: when false, button 1 imports from contacts and button 2 opens the create page;
     * when true, button 1 dials and button 2 removes the provider. providerType picks which
     * provider slot is read or written and which analytics value is sent.
     */
    private fun buildOnClickListener(contents: DialogContents, occupied: Boolean, providerType: SCEProvider.ProviderType): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View) {
                // The builder is created with the fragment's ccHost before that value is
                // null-checked; the views come from R.layout.ac_dialog inflated with the host's
                // inflater.
                val builder = AlertDialog.Builder(ccHost as Context?, R.style.dialog)
                val ccHost = ccHost
                if (ccHost != null) {
                    val inflater = ccHost.layoutInflater
                    val dialogView = inflater.inflate(R.layout.ac_dialog, null)
                    if (dialogView != null) {
                        builder.setView(dialogView)
                        val dialog = builder.create()
                        val window = dialog.window
                        // The dialog window wraps its content and is centred on screen.
                        window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT)
                        window?.setGravity(Gravity.CENTER)
                        dialogTitle = dialogView.findViewById(R.id.title) as TextView?
                        dialogTitle?.text = contents.title
                        btn1Icon = dialogView.findViewById(R.id.btn1_icon) as TextView?
                        btn1Icon?.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("ionicons"))
                        // Icon names in DialogContents are ionicons names, so they go to
                        // ICONSET_IONICONS with the ionicons typeface.
                        btn1Icon?.text = ccHost.getIcon(ICONSET_IONICONS, contents.btn1Icon)
                        btn1Text = dialogView.findViewById(R.id.btn1_text) as TextView?
                        btn1Text?.text = contents.btn1Text
                        btn1 = dialogView.findViewById(R.id.btn1) as LinearLayout?
                        btn1?.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // No provider yet: button 1 asks the host for a contact and stores
                                // it as a new provider of providerType.
                                if (!occupied) {
                                    ccHost.tryGetContacts(object : CCHostActivity.OnContactDataRetrieved {
                                        override fun dataRetrieved(name: String, phones: List<String>) {
                                            try {
                                                val provider = SCEProvider()
                                                provider.type = providerType
                                                provider.name = name
                                                // Only the first number is kept. For example, phones
                                                // ["555", "777"] stores "555", and an empty list
                                                // stores "".
                                                provider.phone = if (phones.size > 0) phones[0] else ""
                                                // The edited profile is written back into the list
                                                // before save. If healthProfile is null, the list is
                                                // still saved without changes.
                                                healthProfile?.addProvider(provider)
                                                if (healthProfile != null) {
                                                    healthProfileList?.updateHealthProfile(healthProfile!!)
                                                }
                                                healthProfileList?.save(ccHost as Context)
                                                dialog.dismiss()
                                                val eventValue = if (providerType == SCEProvider.ProviderType.PRIMARYCARE) R.string.analytics_event_value_doctor else R.string.analytics_event_value_dentist
                                                firebaseEvent("update_profile", "field" to ccHost.getString(eventValue))
                                                // Re-reads the saved list so the row shows the new
                                                // name and its listener switches to the call/remove
                                                // dialog.
                                                refreshProvidersState()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        }
                                    })
                                } else {
                                    // The event value is the doctor string for PRIMARYCARE and the
                                    // dentist string for any other type.
                                    val eventValue = if (providerType == SCEProvider.ProviderType.PRIMARYCARE) R.string.analytics_event_value_doctor else R.string.analytics_event_value_dentist
                                    firebaseEvent("connect_from_profile", "specialist" to ccHost.getString(eventValue))
                                    val action = ACDialAction(ccHost)
                                    // The number is read from the profile at tap time, not taken
                                    // from the label text shown in the dialog.
                                    action.phone = healthProfile?.getProvider(providerType)?.phone
                                    action.execute()
                                    dialog.dismiss()
                                }
                            }
                        })
                        btn2Icon = dialogView.findViewById(R.id.btn2_icon) as TextView?
                        btn2Icon?.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("ionicons"))
                        btn2Icon?.text = ccHost.getIcon(ICONSET_IONICONS, contents.btn2Icon)
                        btn2Text = dialogView.findViewById(R.id.btn2_text) as TextView?
                        btn2Text?.text = contents.btn2Text
                        btn2 = dialogView.findViewById(R.id.btn2) as LinearLayout?
                        btn2?.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // The dialog is hidden rather than dismissed before either branch
                                // runs.
                                dialog.hide()
                                if (!occupied) {
                                    val page = CCFragCreateProvider()
                                    // A null id is passed on as an empty string.
                                    page.setHealthProfileId(healthProfileId ?: "")
                                    page.setProviderType(providerType)
                                    ccHost.showFragment(page, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                                } else {
                                    // Removal only happens when a provider of this type is found;
                                    // the list is then saved and the row refreshed back to its
                                    // select state.
                                    val provider = healthProfile?.getProvider(providerType)
                                    if (provider != null) {
                                        healthProfile?.removeProvider(provider)
                                    }
                                    if (healthProfile != null) {
                                        healthProfileList?.updateHealthProfile(healthProfile!!)
                                    }
                                    healthProfileList?.save(ccHost as Context)
                                    refreshProvidersState()
                                }
                            }
                        })
                        dialog.show()
                    }
                }
            }
        }
    }

    /**
     * Builds a new SCEHealthProfileList and loads it from storage, so the profile and both
     * providers always reflect what was last saved. It then sets each row's label colour and text
     * and replaces its click listener.
     */
    internal fun refreshProvidersState() {
        val ccHost = ccHost
        if( ccHost != null ) {
            healthProfileList = SCEHealthProfileList()
            healthProfileList?.load(ccHost as Context)
            healthProfile = healthProfileList?.getHealthProfile(healthProfileId)
            providerDoctor = healthProfile?.getProvider(SCEProvider.ProviderType.PRIMARYCARE)
            providerDentist = healthProfile?.getProvider(SCEProvider.ProviderType.DENTIST)
            // Names of stored providers use primaryText; the placeholder label uses the grayedout
            // colour.
            val primaryTextColor = ContextCompat.getColor(ccHost, R.color.primaryText)
            val unavailableTextColor = ContextCompat.getColor(ccHost, R.color.grayedout)
            // A stored doctor gets the call/remove dialog (occupied = true).
            if (providerDoctor != null) {
                doctorName?.text = providerDoctor?.name
                doctorName?.setTextColor(primaryTextColor)
                if (btnDoctor != null) {
                    // The call button label is stringbuilder_call followed directly by the
                    // provider name.
                    val contents = DialogContents(ccHost.getString(R.string.dialog_call_or_select_doctor),
                            "ion-md-call",
                            "ion-md-remove-circle",
                            ccHost.getString(R.string.stringbuilder_call) + providerDoctor?.name,
                            ccHost.getString(R.string.dialog_remove_doctor))
                    btnDoctor?.setOnClickListener(buildOnClickListener(contents, true, SCEProvider.ProviderType.PRIMARYCARE))
                }
            } else {
                doctorName?.text = ccHost.getString(R.string.label_select_contact)
                doctorName?.setTextColor(unavailableTextColor)
                if (btnDoctor != null) {
                    val contents = DialogContents(ccHost.getString(R.string.dialog_select_doctor),
                            "ion-md-contact",
                            "ion-md-add-circle",
                            ccHost.getString(R.string.dialog_select_from_contacts),
                            ccHost.getString(R.string.dialog_create_contact))
                    btnDoctor?.setOnClickListener(buildOnClickListener(contents, false, SCEProvider.ProviderType.PRIMARYCARE))
                }
            }
            // The dentist row uses the same steps with DENTIST, and reuses the same dialog string
            // resources as the doctor row.
            if (providerDentist != null) {
                dentistName?.text = providerDentist?.name
                dentistName?.setTextColor(primaryTextColor)
                if (btnDentist != null) {
                    val contents = DialogContents(ccHost.getString(R.string.dialog_call_or_select_doctor),
                            "ion-md-call",
                            "ion-md-remove-circle",
                            ccHost.getString(R.string.stringbuilder_call) + providerDentist?.name,
                            ccHost.getString(R.string.dialog_remove_doctor))
                    btnDentist?.setOnClickListener(buildOnClickListener(contents, true, SCEProvider.ProviderType.DENTIST))
                }
            } else {
                dentistName?.text = ccHost.getString(R.string.label_select_contact)
                dentistName?.setTextColor(unavailableTextColor)
                if (btnDentist != null) {
                    val contents = DialogContents(ccHost.getString(R.string.dialog_select_doctor),
                            "ion-md-contact",
                            "ion-md-add-circle",
                            ccHost.getString(R.string.dialog_select_from_contacts),
                            ccHost.getString(R.string.dialog_create_contact))
                    btnDentist?.setOnClickListener(buildOnClickListener(contents, false, SCEProvider.ProviderType.DENTIST))
                }
            }
        }
    }

    /**
     * The refresh runs first so that healthProfile is current before the top message is built; the
     * message is only set when a profile was found.
     */
    override fun onResume() {
        super.onResume()
        refreshProvidersState()
        if( healthProfile != null ) {
            msgTop?.text = ccHost?.getFlexibleString(R.array.with_context_store_doctors, healthProfile!!)
        }
    }

    /**
     * Logs a screen view each time the fragment starts, with the analytics screen name resolved
     * from the host; if ccHost is null, null is passed.
     */
    override fun onStart() {
        super.onStart()
        val ccHost = ccHost
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_doctors_and_dentists))
    }

    /**
     * Holds the dialog title, two ionicons icon names and the two button labels for one dialog. As
     * an inner class, each instance keeps a reference to the fragment.
     */
    inner class DialogContents internal constructor(
            var title: String,
            var btn1Icon: String, // icon id
            var btn2Icon: String, // icon id
            var btn1Text: String,
            var btn2Text: String)
}
