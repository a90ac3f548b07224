/*
 * Shows a form for creating or editing one health profile (name, birth date, gender and a self
 * switch) and stores it through SCEHealthProfileList. onCreateView binds the views and sets up
 * handlers that only gather input into working fields. onResume then reloads the list and picks
 * new or existing mode from healthProfileId and the stored profile. For an existing, complete
 * profile it adds live listeners that write each edit into healthProfile and set the newChanges
 * flag. That flag sets how the Save row looks and whether a discard dialog appears before leaving.
 */
package com.velvetro.ccframework.fragment

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.util.CCNumberUtil

import java.text.DateFormatSymbols
import java.util.ArrayList
import java.util.Calendar

/**
 * Open so subclasses can reuse the form; most view fields are protected for the same reason. The
 * state lives in fields shared by the view handlers and the lifecycle methods, so onCreateView
 * must run before onResume wires the live listeners.
 */
open class CCFragProfile : CCBaseFragment() {

    /**
     * The name field. Save and hasEnteredName read its text; in existing mode the live text
     * watcher copies edits into healthProfile.
     */
    protected var nameEdit: EditText? = null
        protected set

    /**
     * The three warning labels. Save shows or hides each one on its own; hideAllWarningLabels
     * clears all three.
     */
    protected var genderWarning: TextView? = null
    protected var nameWarning: TextView? = null
    protected var dateOfBirthWarning: TextView? = null

    /**
     * The root cells container. It takes focus when the keyboard's editor action fires, so focus
     * leaves the name field.
     */
    private var parent: LinearLayout? = null
    protected var nameEditLabel: TextView? = null
    protected var nameGroup: RelativeLayout? = null
    protected var dateOfBirthGroup: RelativeLayout? = null
    protected var dateOfBirth: TextView? = null
    protected var dateOfBirthLabel: TextView? = null
    protected var calendarIcon: TextView? = null
    protected var maleBtn: TextView? = null
    protected var femaleBtn: TextView? = null
    protected var anyBtn: TextView? = null
    /**
     * The self switch. Its listener is replaced in addLiveListeners, so in existing mode toggling
     * it also sets healthProfile.isSelf.
     */
    protected var setAsMe: Switch? = null

    /**
     * The gender currently chosen on screen. The segmentedSelect methods set it, and Save or the
     * live gender listeners copy it into the profile. It stays null until a gender is picked or
     * loaded.
     */
    internal var workingGender: SCEHealthProfile.GenderType? = null

    protected var btnSave: LinearLayout? = null
    protected var btnSaveIcon: TextView? = null

    protected var btnPrivacyPolicy: LinearLayout? = null
    protected var btnPrivacyPolicyIcon: TextView? = null

    protected var btnCancel: LinearLayout? = null
    protected var btnCancelIcon: TextView? = null

    protected var btnRemoveProfile: LinearLayout? = null
    protected var btnRemoveProfileIcon: TextView? = null

    protected var sectionRowBtns: LinearLayout? = null
    protected var btnDoctorsDentists: RelativeLayout? = null
    protected var btnDoctorsDentistsDisclosure: TextView? = null
    protected var btnMedsAllergies: RelativeLayout? = null
    protected var btnMedsAllergiesDisclosure: TextView? = null

    protected var msgBottom: TextView? = null

    /**
     * Each gender button gets one of these so that more click actions can be appended later.
     * addLiveListeners adds a second listener after the selection listener registered in
     * onCreateView.
     */
    internal var compositeListenerMale: CompositeOnClickListener? = null
    internal var compositeListenerFemale: CompositeOnClickListener? = null
    internal var compositeListenerAny: CompositeOnClickListener? = null

    internal var btnAlertCancel: TextView? = null
    internal var btnAlertDiscard: TextView? = null

    /**
     * Read from the host app config in onCreateView. It may be null, and it is passed unchanged to
     * the open-URL action.
     */
    protected var privacyPolicyUrl: String? = null

    /**
     * Required-input flags checked by Save. They are set to true when a gender is picked or a date
     * is chosen or loaded, and nothing in this class sets them back to false.
     */
    protected var hasEnteredGender: Boolean = false
    protected var hasEnteredDateOfBirth: Boolean = false

    /**
     * The date the picker opens on and Save stores. It is today until a date is picked or loaded.
     * mMonth is zero-based, as Calendar and DatePicker use it.
     */
    protected var mYear: Int = 0
    protected var mMonth: Int = 0
    protected var mDay: Int = 0

    protected var strMonth: String? = null
    /**
     * A null value means create mode. It is set by setHealthProfileId before the fragment is
     * shown, or by Save once a profile exists.
     */
    internal var healthProfileId: String? = null
    /**
     * The profile being edited in memory. onResume assigns it from the list, and it may be null.
     * Live listeners and Save change this object in place.
     */
    internal var healthProfile: SCEHealthProfile? = null
    /**
     * Rebuilt and loaded fresh on every onResume, so each save writes over whatever the list held
     * at that point.
     */
    internal var healthProfileList: SCEHealthProfileList? = null

    /**
     * Marks unsaved edits. Change it only through setNewChanges, so the Save row's look stays in
     * step with it.
     */
    private var newChanges: Boolean = false


    /**
     * Turns a zero-based month index into its short name in the default locale. For example, 2
     * gives the short name for March. Used for the hint, the picked date and loaded profiles.
     */
    fun getMonth(month: Int) : String {
        return DateFormatSymbols().shortMonths[month]
    }

    /**
     * Used when the name row is tapped. The field asks for focus first, so the keyboard opens on
     * it.
     */
    protected fun focusNameField() {
        nameEdit?.requestFocus()
        showKeyboard()
    }

    /**
     * Runs inside ccHost?.let, so every binding and handler is skipped and an unbound layout is
     * returned if there is no host. The handlers set here only fill the working fields; the writes
     * to the profile are added later by addLiveListeners.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)

        val rootView = inflater.inflate(R.layout.ac_frag_profile, container, false)

        ccHost?.let { host ->

            title = host.getString(R.string.title_new_profile)

            // Read once here. A change to the config after the view is created does not reach the
            // privacy button.
            privacyPolicyUrl = host.ccAppConfig?.privacy_policy_url

            parent = rootView.findViewById<LinearLayout>(R.id.cells)

            nameEdit = rootView.findViewById<View>(R.id.name_edit) as EditText?
            nameEditLabel = rootView.findViewById<View>(R.id.name_edit_label) as TextView?

            nameGroup = rootView.findViewById<View>(R.id.name) as RelativeLayout?

            dateOfBirthGroup = rootView.findViewById<View>(R.id.date_of_birth) as RelativeLayout?
            dateOfBirth = rootView.findViewById<View>(R.id.date_of_birth_edit) as TextView?
            dateOfBirthLabel = rootView.findViewById<View>(R.id.date_of_birth_label) as TextView?
            calendarIcon = rootView.findViewById<View>(R.id.icon_calendar) as TextView?

            maleBtn = rootView.findViewById<View>(R.id.male_button) as TextView?
            femaleBtn = rootView.findViewById<View>(R.id.female_button) as TextView?
            anyBtn = rootView.findViewById<View>(R.id.any_button) as TextView?

            setAsMe = rootView.findViewById<View>(R.id.set_primary_edit) as Switch?

            nameWarning = rootView.findViewById<View>(R.id.name_warning) as TextView?
            dateOfBirthWarning = rootView.findViewById<View>(R.id.date_of_birth_warning) as TextView?
            genderWarning = rootView.findViewById<View>(R.id.gender_warning) as TextView?

            btnSave = rootView.findViewById<View>(R.id.btn_save) as LinearLayout?
            btnSaveIcon = rootView.findViewById<View>(R.id.btn_save_icon) as TextView?

            btnPrivacyPolicy = rootView.findViewById<View>(R.id.btn_privacy_policy) as LinearLayout?
            btnPrivacyPolicyIcon = rootView.findViewById<View>(R.id.btn_privacy_policy_icon) as TextView?

            btnCancel = rootView.findViewById<View>(R.id.btn_cancel) as LinearLayout?
            btnCancelIcon = rootView.findViewById<View>(R.id.btn_cancel_icon) as TextView?


            btnRemoveProfile = rootView.findViewById<View>(R.id.btn_remove_profile) as LinearLayout?
            btnRemoveProfileIcon = rootView.findViewById<View>(R.id.btn_remove_profile_icon) as TextView?

            sectionRowBtns = rootView.findViewById<View>(R.id.section_row_buttons) as LinearLayout?
            btnDoctorsDentists = rootView.findViewById<View>(R.id.doctors_and_dentists) as RelativeLayout?
            btnDoctorsDentistsDisclosure = rootView.findViewById<View>(R.id.doctors_and_dentists_disclosure) as TextView?
            btnMedsAllergies = rootView.findViewById<View>(R.id.meds_and_allergies) as RelativeLayout?
            btnMedsAllergiesDisclosure = rootView.findViewById<View>(R.id.meds_and_allergies_disclosure) as TextView?

            msgBottom = rootView.findViewById<View>(R.id.msg_bottom) as TextView?


            // --------------------------------------------------------
            // Fill all views with the data ---------------------------
            // --------------------------------------------------------

            // --------------------------------------------------------
            // Name Edit TextView & onFocusChange()
            // --------------------------------------------------------

            nameGroup?.setOnClickListener {
                // Tapping anywhere in the name row focuses the field and opens the keyboard.
                focusNameField()
            }

            // Shows the cursor only while the field has focus.
            nameEdit?.onFocusChangeListener = MyFocusChangeListener()

            // Moving focus to the parent and hiding the keyboard ends editing. Returning false
            // lets the default editor action run as well.
            nameEdit?.setOnEditorActionListener { textView, actionId, keyEvent ->
                parent?.requestFocus()
                acHost?.let { activity -> activity.hideKeyboard(activity, nameEdit) }
                false
            }

            // --------------------------------------------------------
            // Calendar Icon TextView
            // --------------------------------------------------------

            calendarIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            // All icon rows follow this pattern: the FontAwesome typeface, then the glyph from the
            // host's icon set.
            calendarIcon?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-calendar")



            // --------------------------------------------------------
            // Get current date
            // --------------------------------------------------------

            val c = Calendar.getInstance()
            // Start from today, so the picker opens on the current date when no birth date has
            // been set.
            mYear = c.get(Calendar.YEAR)
            mMonth = c.get(Calendar.MONTH)
            strMonth = getMonth(mMonth)
            mDay = c.get(Calendar.DAY_OF_MONTH)

            // Only a hint. The date is not counted as entered until the picker calls back, so an
            // untouched field still fails Save's check.
            dateOfBirth?.hint = "$strMonth $mDay, $mYear"

            // In existing mode, addLiveListeners replaces this handler with one that also writes
            // the date into healthProfile.
            dateOfBirthGroup?.setOnClickListener {

                val dialog = DatePickerDialog(
                    host,
                    DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                        dateOfBirth?.text = "${getMonth(month)} $dayOfMonth, $year"
                        // Stored so that Save and the next opening of the picker use the chosen
                        // date.
                        mMonth = month
                        mDay = dayOfMonth
                        mYear = year
                        hasEnteredDateOfBirth = true
                    },
                    mYear, mMonth, mDay
                )

                val dp: DatePicker = dialog.datePicker

                // Dates after now cannot be picked, so a birth date can never be in the future.
                dp.maxDate = System.currentTimeMillis()

                dialog.show()

            }


            // --------------------------------------------------------
            // Buttons
            // --------------------------------------------------------

            compositeListenerMale = CompositeOnClickListener()

            // Registered first, so when the button is tapped workingGender is set before any live
            // listener added later reads it.
            compositeListenerMale?.registerListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    segmentedSelectMale()
                }
            })

            // The composite is the view's only click listener; it calls its registered listeners
            // in order.
            maleBtn?.setOnClickListener(compositeListenerMale)


            compositeListenerFemale = CompositeOnClickListener()

            compositeListenerFemale?.registerListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    segmentedSelectFemale()
                }
            })

            femaleBtn?.setOnClickListener(compositeListenerFemale)


            compositeListenerAny = CompositeOnClickListener()

            compositeListenerAny?.registerListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    segmentedSelectAny()
                }
            })

            anyBtn?.setOnClickListener(compositeListenerAny)



            // --------------------------------------------------------
            // Save Button
            // --------------------------------------------------------

            btnSaveIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            btnSaveIcon?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-chevron-circle-right")

            // Save requires a non-blank name, a picked date and a chosen gender. If any is
            // missing, only the matching warning labels are shown and nothing is stored.
            btnSave?.setOnClickListener {

                // --------------------------------------------------------
                // Save button
                // --------------------------------------------------------

                if (hasEnteredName() && hasEnteredDateOfBirth() && hasEnteredGender()) {

                    // An existing profile is updated in place. Its name is copied from the field,
                    // since profiles shown in new mode have no live text listener.
                    if (healthProfile != null) {

                        // Updates the loaded profile in place, including the name read from the
                        // field, since the live text watcher only exists in existing mode.
                        // setNewChanges(false) then disables the Save row.
                        healthProfile?.let {

                            firebaseEvent("update_profile", "field" to host.getString(R.string.analytics_event_value_name_gender_birthdate))

                            it.name = nameEdit?.text.toString()
                            it.formatAndSetBirthdate(mYear, mMonth, mDay)
                            it.isSelf = setAsMe?.isChecked ?: false
                            it.gender = workingGender
                            it.isComplete = true
                            // Kept so that later navigation and onResume look up this same
                            // profile.
                            healthProfileId = it.id
                            healthProfileList?.updateHealthProfile(it)
                            setNewChanges(false)
                            Toast.makeText(host, host.getString(R.string.toast_profile_updated), Toast.LENGTH_SHORT).show()

                        }

                    } else {

                        firebaseEvent("create_profile", "from_module" to host.getString(R.string.analytics_event_value_profiles))

                        // This local value hides the healthProfile field, which stays null.
                        // onResume then finds the new id and takes it from the list.
                        val healthProfile = SCEHealthProfile()

                        // The new id is also stored in healthProfileId, so onResume switches to
                        // existing mode. With isComplete true, the list lookup takes the
                        // existing-profile branch.
                        healthProfile.id = CCNumberUtil.generateId()
                        healthProfileId = healthProfile.id
                        healthProfile.name = nameEdit?.text.toString()
                        healthProfile.formatAndSetBirthdate(mYear, mMonth, mDay)
                        healthProfile.isSelf = setAsMe?.isChecked ?: false
                        healthProfile.gender = workingGender
                        healthProfile.isComplete = true
                        healthProfileList?.addHealthProfile(healthProfile)
                        setNewChanges(false)

                    }
                    // Saves both the update and the create path, then onResume reloads the list
                    // and redraws the form in existing mode.
                    healthProfileList?.save(host)
                    onResume()

                } else {
                    // Each label is set on its own, so a field fixed since the last try has its
                    // warning hidden.
                    if (!hasEnteredName())
                        nameWarning?.visibility = TextView.VISIBLE
                    else
                        nameWarning?.visibility = TextView.GONE

                    if (!hasEnteredDateOfBirth())
                        dateOfBirthWarning?.visibility = TextView.VISIBLE
                    else
                        dateOfBirthWarning?.visibility = TextView.GONE

                    if (!hasEnteredGender())
                        genderWarning?.visibility = TextView.VISIBLE
                    else
                        genderWarning?.visibility = TextView.GONE
                }
            }

            // --------------------------------------------------------
            // Privacy Policy Button
            // --------------------------------------------------------

            btnPrivacyPolicyIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            btnPrivacyPolicyIcon?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-info-circle")

            btnPrivacyPolicy?.setOnClickListener {
                // The cast assumes ccHost is an ACHostActivity. The URL may be null if the config
                // has none.
                val action = ACOpenURLAction(host as ACHostActivity)
                action.url = privacyPolicyUrl
                action.execute()
            }

            // --------------------------------------------------------
            // Cancel Button
            // --------------------------------------------------------

            btnCancelIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            btnCancelIcon?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-times")

            btnCancel?.setOnClickListener {
                // Cancel is shown only in new-profile mode and simply goes back. Unlike the nav
                // bar action, it shows no discard check.
                host.onBackPressed()
            }

            // --------------------------------------------------------
            // Remove Button
            // --------------------------------------------------------

            btnRemoveProfileIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            btnRemoveProfileIcon?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-user-times")

            // Removal takes effect only after the dialog is confirmed. If healthProfile or the
            // list is null, confirming sends the analytics event but does nothing else and stays
            // on this screen.
            btnRemoveProfile?.setOnClickListener {

                val dialog = MaterialDialog(host)
                dialog.title(R.string.alert_remove_confirm_profile_title)
                dialog.message(R.string.alert_remove_confirm_profile_message)
                dialog.positiveButton(R.string.alert_btn_remove) {
                    firebaseEvent("remove_profile")
                    healthProfile?.let {
                        if (healthProfileList != null) {
                            // The list is saved right after the removal, then the fragment goes
                            // back, because the profile no longer exists.
                            healthProfileList?.removeHealthProfile(it)
                            healthProfileList?.save(host)
                            host.onBackPressed()
                        }
                    }
                }
                // An empty handler: Cancel just closes the dialog.
                dialog.negativeButton(R.string.alert_btn_cancel) {
                }
                dialog.show()

            }

            // --------------------------------------------------------
            // Doctors & Dentists Button
            // --------------------------------------------------------

            btnDoctorsDentistsDisclosure?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            btnDoctorsDentistsDisclosure?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")

            // Goes straight to the doctors screen when nothing is unsaved; otherwise it goes only
            // after the user chooses to discard. It passes healthProfile's id, or "0" when there
            // is no profile.
            btnDoctorsDentists?.setOnClickListener {

                if (!areNewChanges()) {

                    val frag = CCFragDoctorsSpecialists()
                    // The pushed screen gets only an id, so it finds the profile itself.
                    frag.setHealthProfileId(healthProfile?.id ?: "0")
                    host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))

                } else {

                    warnInsteadOfLeaving(object : ACNavBarAction {
                        override fun onAction() {
                            val frag = CCFragDoctorsSpecialists()
                            frag.setHealthProfileId(healthProfile?.id ?: "0")
                            host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                        }
                    })

                }

            }

            // --------------------------------------------------------
            // Meds & Allergies Button
            // --------------------------------------------------------

            btnMedsAllergiesDisclosure?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            btnMedsAllergiesDisclosure?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")

            // The analytics event is sent on every tap, before the unsaved-changes check. The
            // screen gets healthProfileId, or "0" when it is null.
            btnMedsAllergies?.setOnClickListener {


                firebaseEvent("view_medication_list", "from_module" to host.getString(R.string.analytics_event_value_profiles))

                if (!areNewChanges()) {

                    val frag = CCFragMedsAllergies()
                    frag.setHealthProfileId(healthProfileId ?: "0")
                    host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))

                } else {

                    warnInsteadOfLeaving(object : ACNavBarAction {
                        override fun onAction() {
                            val frag = CCFragMedsAllergies()
                            frag.setHealthProfileId(healthProfileId ?: "0")
                            host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                        }
                    })

                }

            }


            // This first version only hides the keyboard. addLiveListeners replaces it with one
            // that also stores isSelf.
            setAsMe?.setOnCheckedChangeListener { compoundButton, checked ->
                acHost?.let { activity -> activity.hideKeyboard(activity, nameEdit) }
            }

        }

        // Returned even when there is no host; in that case no views are bound.
        return rootView

    }

    /**
     * The name is always filled. The switch, gender and date are filled only for a complete
     * profile, so an incomplete one keeps today's date and no gender. If the live listeners are
     * already attached, these setters run them, so callers clear newChanges afterwards.
     */
    protected fun fillFieldsWithProfileData(profile: SCEHealthProfile) {

        // ----------------------------------------------
        // Fill in the data
        // ----------------------------------------------

        nameEdit?.setText(profile.name)

        if (profile.isComplete) {
            setAsMe?.isChecked = profile.isSelf
            // A null gender shows as ANY. Calling segmentedSelect directly skips the composite
            // click listeners.
            segmentedSelect(profile.gender ?: SCEHealthProfile.GenderType.ANY)

            dateOfBirth?.setText("${getMonth(profile.month)} ${profile.day}, ${profile.year}")
            mYear = profile.year
            mDay = profile.day
            mMonth = profile.month
            // A loaded date counts as entered, so Save can pass without reopening the picker.
            hasEnteredDateOfBirth = true
        }

    }

    /**
     * Sends each GenderType to the matching select method, so loaded data and button taps go
     * through the same code.
     */
    protected fun segmentedSelect(gender: SCEHealthProfile.GenderType) {
        when (gender) {
            SCEHealthProfile.GenderType.MALE ->
                segmentedSelectMale()
            SCEHealthProfile.GenderType.FEMALE ->
                segmentedSelectFemale()
            SCEHealthProfile.GenderType.ANY ->
                segmentedSelectAny()
        }
    }
    
    /**
     * Hides the keyboard, marks this button selected with the contrast colour, resets the other
     * two, then records the choice. Colours are only changed while a host is attached.
     */
    protected fun segmentedSelectMale() {
        acHost?.let { activity -> activity.hideKeyboard(activity, nameEdit) }
        maleBtn?.isSelected = true
        femaleBtn?.isSelected = false
        anyBtn?.isSelected = false
        ccHost?.let {
            maleBtn?.setTextColor(ContextCompat.getColor(it, R.color.primaryContrast))
            femaleBtn?.setTextColor(ContextCompat.getColor(it, R.color.primary))
            anyBtn?.setTextColor(ContextCompat.getColor(it, R.color.primary))
        }
        hasEnteredGender = true
        workingGender = SCEHealthProfile.GenderType.MALE
    }


    /**
     * Same steps as segmentedSelectMale, for FEMALE.
     */
    protected fun segmentedSelectFemale() {
        acHost?.let { activity -> activity.hideKeyboard(activity, nameEdit) }
        femaleBtn?.isSelected = true
        maleBtn?.isSelected = false
        anyBtn?.isSelected = false
        ccHost?.let {
            femaleBtn?.setTextColor(ContextCompat.getColor(it, R.color.primaryContrast))
            maleBtn?.setTextColor(ContextCompat.getColor(it, R.color.primary))
            anyBtn?.setTextColor(ContextCompat.getColor(it, R.color.primary))
        }
        hasEnteredGender = true
        workingGender = SCEHealthProfile.GenderType.FEMALE
    }

    /**
     * Same steps as segmentedSelectMale, for ANY.
     */
    protected fun segmentedSelectAny() {
        acHost?.let { activity -> activity.hideKeyboard(activity, nameEdit) }
        anyBtn?.isSelected = true
        maleBtn?.isSelected = false
        femaleBtn?.isSelected = false
        ccHost?.let {
            anyBtn?.setTextColor(ContextCompat.getColor(it, R.color.primaryContrast))
            maleBtn?.setTextColor(ContextCompat.getColor(it, R.color.primary))
            femaleBtn?.setTextColor(ContextCompat.getColor(it, R.color.primary))
        }
        hasEnteredGender = true
        workingGender = SCEHealthProfile.GenderType.ANY
    }

    protected fun showKeyboard() {
        // The safe cast gives null when there is no host or no such service, and then nothing
        // happens.
        val inputMgr = ccHost?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMgr?.showSoftInput(nameEdit, 0)
    }

    /**
     * Create mode hides Remove, the sub-screen rows and the bottom message, and shows Cancel. The
     * title keeps its new-profile text.
     */
    fun showViewsForNewProfile() {
        btnRemoveProfile?.visibility = LinearLayout.GONE
        sectionRowBtns?.visibility = LinearLayout.GONE
        msgBottom?.visibility = TextView.GONE
        btnCancel?.visibility = LinearLayout.VISIBLE
    }

    /**
     * Existing mode shows the opposite set of views and clears any warnings left from a failed
     * save. It falls back to the current title when there is no host, and disables Save until an
     * edit is made.
     */
    fun showViewsForExistingProfile() {
        btnRemoveProfile?.visibility = LinearLayout.VISIBLE
        sectionRowBtns?.visibility = LinearLayout.VISIBLE
        msgBottom?.visibility = TextView.VISIBLE
        btnCancel?.visibility = LinearLayout.GONE
        hideAllWarningLabels()
        title = ccHost?.getString(R.string.title_health_profile) ?: title
        ccHost?.setTitle(title)
        setNewChanges(false)
    }


    /**
     * Called only for complete, stored profiles. The text watcher and the composite click
     * listeners are appended, while the date and switch handlers replace the ones from
     * onCreateView. Each one writes straight into healthProfile and sets newChanges.
     */
    protected fun addLiveListeners() {

        // ----------------------------------------------
        // Live Listeners
        // ----------------------------------------------

        nameEdit?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // A blank or space-only name is not copied into the profile and does not set the
                // unsaved flag.
                if (hasEnteredName()) {
                    healthProfile?.name = charSequence.toString()
                    setNewChanges(true)
                }
            }

        })

        ccHost?.let { host ->

            dateOfBirthGroup?.setOnClickListener {

                val dialog = DatePickerDialog(
                    host,
                    DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->

                        dateOfBirth?.text = "${getMonth(month)} $dayOfMonth, $year"
                        mMonth = month
                        mDay = dayOfMonth
                        mYear = year

                        hasEnteredDateOfBirth = true
                        // The working date is also written into the profile, so the stored object
                        // changes before Save is pressed.
                        healthProfile?.formatAndSetBirthdate(mYear, mMonth, mDay)

                        setNewChanges(true)

                    }, mYear, mMonth, mDay
                )

                val dp: DatePicker = dialog.datePicker

                dp.maxDate = System.currentTimeMillis()

                dialog.show()

            }

        }

        // Runs after the selection listener, so workingGender already holds the gender just
        // tapped.
        compositeListenerMale?.registerListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                healthProfile?.gender = workingGender
                setNewChanges(true)
            }
        })

        compositeListenerFemale?.registerListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                healthProfile?.gender = workingGender
                setNewChanges(true)
            }
        })

        compositeListenerAny?.registerListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                healthProfile?.gender = workingGender
                setNewChanges(true)
            }
        })

        // Replaces the earlier listener: it still hides the keyboard, then records isSelf and
        // marks the form changed.
        setAsMe?.setOnCheckedChangeListener{ compoundButton, checked ->
            acHost?.let { activity -> activity.hideKeyboard(activity, nameEdit) }
            healthProfile?.isSelf = checked
            setNewChanges(true)
        }


    }

    /**
     * True only if the text has at least one character other than a plain space. "  " gives false
     * and "  Al" gives true. A tab counts as entered, since only ' ' is skipped.
     */
    protected fun hasEnteredName(): Boolean {
        if (nameEdit?.text.isNullOrEmpty())
            return false
        val text = nameEdit?.text.toString()
        for (aChar in text.iterator()) {
            if (aChar != ' ')
                return true
        }
        return false
    }

    protected fun hasEnteredDateOfBirth(): Boolean {
        return hasEnteredDateOfBirth
    }

    protected fun hasEnteredGender(): Boolean {
        return hasEnteredGender
    }

    protected fun hideAllWarningLabels() {
        nameWarning?.visibility = TextView.GONE
        dateOfBirthWarning?.visibility = TextView.GONE
        genderWarning?.visibility = TextView.GONE
    }


    /**
     * Call this before the fragment resumes to open an existing profile; if it is never called,
     * the form starts in create mode.
     */
    fun setHealthProfileId(healthProfileId: String) {
        this.healthProfileId = healthProfileId
    }

    override fun onPause() {
        super.onPause()
        // Replaces the check set in onResume with a plain back action that skips the
        // unsaved-changes check.
        ccHost?.setLeftNavAction(object : ACNavBarAction {
            override fun onAction() {
                ccHost?.onBackPressed()
            }
        })
    }

    /**
     * Reloads the list, then picks a mode. With no id, create mode. If the id's stored profile
     * exactly matches the in-memory one, that object is kept. Otherwise the stored profile is
     * reloaded: complete means existing mode, incomplete or missing means create mode. Last, the
     * nav back action is set to check for unsaved changes.
     */
    override fun onResume() {
        super.onResume()
        ccHost?.let { it ->

            healthProfileList = SCEHealthProfileList()
            healthProfileList?.load(it)

            if (healthProfileId == null) {
                // No profileId, must be creating a new healthProfile
                Log.i("CCFragProfile", "healthProfileId == null, setting as new")
                showViewsForNewProfile()
                firebaseScreenView(it.getString(R.string.analytics_screen_create_profile))

            } else {
                firebaseScreenView(it.getString(R.string.analytics_screen_health_profile))


                // Holds the object edited before the last pause. When it still matches storage, it
                // stays the live healthProfile.
                val currentHealthProfile = healthProfile // Save the edited profile
                val savedInFavoritesProfile = healthProfileList?.getHealthProfile(healthProfileId)

                if (savedInFavoritesProfile != null && currentHealthProfile != null && currentHealthProfile.isExactMatch(savedInFavoritesProfile)) {

                    msgBottom?.text = it.getFlexibleString(R.array.with_context_store_doctors, currentHealthProfile)

                    showViewsForExistingProfile()
                    // Fill, then attach listeners, then clear the flag: the last call undoes any
                    // flag set by listeners that the fill triggered.
                    fillFieldsWithProfileData(currentHealthProfile)
                    addLiveListeners()
                    setNewChanges(false)

                } else {

                    val profile = healthProfileList?.getHealthProfile(healthProfileId)
                    if (profile != null && profile.isComplete) {
                        Log.i("CCFragProfile", "healthProfileId != null and isComplete == true, setting as existing")

                        msgBottom?.text = it.getFlexibleString(R.array.with_context_store_doctors, profile)

                        showViewsForExistingProfile()
                        fillFieldsWithProfileData(profile)
                        addLiveListeners()
                        setNewChanges(false)

                    } else {
                        Log.i("CCFragProfile", "healthProfileId != null and isComplete == false, setting as new")
                        showViewsForNewProfile()
                        // An incomplete profile only prefills its name; a missing one leaves the
                        // form as it is.
                        if (profile != null)
                            fillFieldsWithProfileData(profile)
                    }

                    // May be null, so a later Save creates a new profile instead of updating one.
                    healthProfile = profile

                }

            }

            it.setLeftNavAction(object : ACNavBarAction {
                override fun onAction() {
                    // Unsaved edits bring up the discard dialog; otherwise this goes back at once.
                    if (areNewChanges()) {
                        warnInsteadOfLeaving(object : ACNavBarAction {
                            override fun onAction() {
                                it.onBackPressed()
                            }
                        })
                    } else {
                        it.onBackPressed()
                    }

                }
            })
        }
    }





    /**
     * Save appears faded at half alpha and cannot be clicked.
     */
    private fun disableSaveBtn() {
        btnSave?.background?.alpha = 128
        btnSave?.isClickable = false
    }

    private fun enableSaveBtn() {
        btnSave?.background?.alpha = 255
        btnSave?.isClickable = true
    }

    fun areNewChanges(): Boolean {
        Log.i("CCFragProfile", "areNewChanges(): $newChanges")
        return newChanges
    }

    fun setNewChanges(newChanges: Boolean) {
        Log.i("CCFragProfile", "setNewChanges: $newChanges")
        // The Save row's look and clickability change on every call, even when the value is
        // unchanged.
        if (newChanges) enableSaveBtn() else disableSaveBtn()
        this.newChanges = newChanges
    }

    /**
     * Hides the keyboard, then asks before running action. action runs only on Discard; Cancel
     * leaves the screen and newChanges as they were. Nothing happens if there is no host.
     */
    internal fun warnInsteadOfLeaving(action: ACNavBarAction) {

        acHost?.let { activity -> activity.hideKeyboard(activity, nameEdit) }

        ccHost?.let { it ->
            val dialog = MaterialDialog(it)
            dialog.title(R.string.alert_discard_title)
            dialog.positiveButton(R.string.alert_btn_discard) {
                action.onAction()
            }
            dialog.negativeButton(R.string.alert_btn_cancel) {
            }
            dialog.show()
        }

    }


    /**
     * Shows the cursor only while the EditText has focus.
     */
    protected inner class MyFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v is EditText) {
                v.isCursorVisible = hasFocus
            }
        }
    }

    /**
     * Sends a single click to every registered listener in the order they were added. There is no
     * way to remove one, and a listener registered twice runs twice.
     */
    internal inner class CompositeOnClickListener : View.OnClickListener {
        private val registeredListeners = ArrayList<View.OnClickListener>()

        fun registerListener(listener: View.OnClickListener) {
            registeredListeners.add(listener)
        }

        override fun onClick(view: View) {
            for (listener in registeredListeners) {
                listener.onClick(view)
            }
        }
    }


    companion object {
        private val TAG = "CCFragProfile"
    }

}
