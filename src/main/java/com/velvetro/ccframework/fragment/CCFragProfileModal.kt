/*
 * Shows a modal form for creating or editing a health profile, built on the fields and helpers
 * inherited from CCFragProfile. onCreateView inflates the layout, binds every view into those
 * fields, sets the icon glyphs, and attaches the listeners for the date picker, the gender
 * buttons, privacy policy, cancel, remove and the pushes to the doctors and meds screens. onResume
 * attaches the save handler. It checks name, birthdate and gender, then updates healthProfile or
 * adds a new SCEHealthProfile to healthProfileList, saves the list, logs analytics, reloads
 * returnToFrag and goes back. mYear, mMonth, mDay and workingGender carry the form's state from
 * the listeners to the save. returnToFrag should be set before onStart, because both onStart and
 * the save handler choose their analytics by its type.
 */
package com.velvetro.ccframework.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.symptomchecker.CCFragProfileSelect
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.util.CCNumberUtil

import java.util.Calendar

/**
 * Form state, the profile list and helpers such as getMonth, hasEnteredName and the segmented
 * selectors come from CCFragProfile; this subclass only adds the modal wiring.
 */
class CCFragProfileModal : CCFragProfile() {

    companion object {
        private val TAG = "CCFragProfileModal"
    }

    /**
     * Container of the form cells, used as a neutral focus target so the name field can give up
     * focus when editing ends.
     */
    private var parent: LinearLayout? = null
    private var rightNav: TextView? = null
    private var btnSaveText: TextView? = null
    /**
     * The fragment that opened this modal. It is reloaded after a save or a removal, and its type
     * decides which analytics labels are logged. When it is null, nothing is reloaded and no
     * create_profile event is sent.
     */
    var returnToFrag: ACBaseFragment? = null

    /**
     * Every listener below captures the non-null local ccHost, so the handlers never need to
     * null-check the host again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.ac_frag_profile_modal, container, false)

        // Without a host activity the view is returned unconfigured
        val ccHost = ccHost ?: return rootView

        // Read once here and used later by the privacy policy button; it is null when the app
        // config is missing.
        privacyPolicyUrl = ccHost.ccAppConfig?.privacy_policy_url

        // The nullable casts give null for an id missing from the layout, and every later use goes
        // through ?. calls; a view of the wrong type would still throw ClassCastException.
        parent = rootView.findViewById<View>(R.id.cells) as LinearLayout?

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
        btnSaveText = rootView.findViewById<View>(R.id.btn_save_text) as TextView?
        btnSaveIcon = rootView.findViewById<View>(R.id.btn_save_icon) as TextView?
        btnPrivacyPolicy = rootView.findViewById<View>(R.id.btn_privacy_policy) as LinearLayout?
        btnPrivacyPolicyIcon = rootView.findViewById<View>(R.id.btn_privacy_policy_icon) as TextView?
        btnCancel = rootView.findViewById<View>(R.id.btn_cancel) as LinearLayout?
        btnCancelIcon = rootView.findViewById<View>(R.id.btn_cancel_icon) as TextView?
        btnRemoveProfile= rootView.findViewById<View>(R.id.btn_remove_profile) as LinearLayout?
        btnRemoveProfileIcon = rootView.findViewById<View>(R.id.btn_remove_profile_icon) as TextView?
        sectionRowBtns = rootView.findViewById<View>(R.id.section_row_buttons) as LinearLayout?
        btnDoctorsDentists = rootView.findViewById<View>(R.id.doctors_and_dentists) as RelativeLayout?
        btnDoctorsDentistsDisclosure = rootView.findViewById<View>(R.id.doctors_and_dentists_disclosure) as TextView?
        btnMedsAllergies = rootView.findViewById<View>(R.id.meds_and_allergies) as RelativeLayout?
        btnMedsAllergiesDisclosure = rootView.findViewById<View>(R.id.meds_and_allergies_disclosure) as TextView?
        msgBottom = rootView.findViewById<View>(R.id.msg_bottom) as TextView?

        rightNav = rootView.findViewById<View>(R.id.right_nav) as TextView?
        rightNav?.let {
            // The typeface must be FontAwesome, or the icon string set on the next line would not
            // render as a glyph; the same pairing is repeated for every icon view below.
            it.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
        }
        rightNav?.setText(ccHost.getIcon(ICONSET_FONTAWESOME, "fa-times"))
        rightNav?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The close icon and the cancel button both just pop back without saving anything.
                ccHost.onBackPressed()
            }
        })

        nameGroup?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                focusNameField()
            }
        })

        // nameEdit's focus changes go to the inherited MyFocusChangeListener.
        nameEdit?.onFocusChangeListener = MyFocusChangeListener()

        nameEdit?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, action_id: Int, event: KeyEvent?): Boolean {
                // When the keyboard action fires, focus moves to the container and the keyboard is
                // hidden; returning false still lets the editor's default action handling run.
                parent?.requestFocus()
                acHost?.let { it.hideKeyboard(it, nameEdit) }
                return false
            }
        })

        calendarIcon?.let {
            it.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
        }
        calendarIcon?.setText(ccHost.getIcon(ICONSET_FONTAWESOME, "fa-calendar"))

        // The date fields start at today, so the dialog opens on today's date when no birthdate
        // has been picked. mMonth keeps Calendar's zero-based month, the same base
        // DatePickerDialog reports in onDateSet.
        val calendar = Calendar.getInstance()
        mYear = calendar.get(Calendar.YEAR)
        mMonth = calendar.get(Calendar.MONTH)
        strMonth = getMonth(mMonth)
        mDay = calendar.get(Calendar.DAY_OF_MONTH)

        // Only the hint shows today's date; the text stays empty until a date is chosen in the
        // dialog.
        dateOfBirth?.let { dateOfBirth ->
            dateOfBirth.setHint(strMonth + " " + mDay + ", " + mYear)
        }

        dateOfBirthGroup?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The dialog opens on the last date picked, or on today if none has been picked
                // yet.
                val dialog = DatePickerDialog(ccHost, object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                        dateOfBirth?.setText(getMonth(month) + " " + day + ", " + year)
                        mYear = year
                        mMonth = month
                        mDay = day
                        // Needed because mYear, mMonth and mDay already hold today's values, so
                        // they cannot show on their own whether the user picked a date.
                        hasEnteredDateOfBirth = true
                    }
                },
                        mYear,
                        mMonth,
                        mDay
                )
                val datePicker = dialog.getDatePicker()
                // Capping the picker at the current time keeps birthdates from falling in the
                // future.
                datePicker.setMaxDate(System.currentTimeMillis())
                dialog.show()
            }
        })

        // Each gender button gets its own composite listener, whose registered action calls the
        // matching inherited segmented selector.
        compositeListenerMale = CompositeOnClickListener()
        compositeListenerMale?.registerListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                segmentedSelectMale()
            }
        })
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

        // The save button is labelled with the continue string; its click handler is attached in
        // onResume.
        btnSaveText?.setText(ccHost.getString(R.string.btn_continue))

        btnSaveIcon?.let {
            it.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
        }
        btnSaveIcon?.setText(ccHost.getIcon(ICONSET_FONTAWESOME, "fa-chevron-circle-right"))

        btnPrivacyPolicyIcon?.let {
            it.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
        }
        btnPrivacyPolicyIcon?.setText(ccHost.getIcon(ICONSET_FONTAWESOME, "fa-info-circle"))
        btnPrivacyPolicy?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Opens privacyPolicyUrl through the host, which is cast to ACHostActivity here.
                val openURLAction = ACOpenURLAction(ccHost as ACHostActivity)
                openURLAction.url = privacyPolicyUrl
                openURLAction.execute()
            }
        })

        btnCancelIcon?.let {
            it.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
        }
        btnCancelIcon?.setText(ccHost.getIcon(ICONSET_FONTAWESOME, "fa-times"))
        btnCancel?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                ccHost.onBackPressed()
            }
        })

        btnRemoveProfileIcon?.let {
            it.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
        }
        btnRemoveProfileIcon?.setText(ccHost.getIcon(ICONSET_FONTAWESOME, "fa-user-times"))
        btnRemoveProfile?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Does nothing when no profile is being edited. Otherwise the profile is removed
                // and the list saved before the caller reloads, so the caller reads the list
                // without it, and only then does the screen pop.
                healthProfile?.let {
                    healthProfileList?.removeHealthProfile(it)
                    healthProfileList?.save(ccHost)
                    returnToFrag?.reload()
                    ccHost.onBackPressed()
                }
            }
        })

        btnDoctorsDentistsDisclosure?.let {
            it.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
        }
        btnDoctorsDentistsDisclosure?.setText(ccHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right"))
        btnDoctorsDentists?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var f = CCFragDoctorsSpecialists()
                // Passes the edited profile's own id, or "0" when there is no profile or no id.
                f.setHealthProfileId(healthProfile?.id ?: "0")
                ccHost.showFragment(
                        f,
                        ACTransactionConfig(ACBaseFragment.NavMode.PUSH)
                )
            }
        })

        btnMedsAllergiesDisclosure?.let {
            it.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
        }
        btnMedsAllergiesDisclosure?.setText(ccHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right"))
        btnMedsAllergies?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var f = CCFragMedsAllergies()
                // Unlike the doctors button, this uses the healthProfileId field, which the save
                // handler sets, and falls back to "0" when it is null.
                f.setHealthProfileId(healthProfileId ?: "0")
                ccHost.showFragment(
                        f,
                        ACTransactionConfig(ACBaseFragment.NavMode.PUSH)
                )
            }
        })

        // Toggling only hides the keyboard; the checked state is read when the profile is saved.
        setAsMe?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                acHost?.let { it.hideKeyboard(it, nameEdit) }
            }
        })

        return rootView

    }

    /**
     * The save listener is set on every resume, and each call replaces the one before it.
     */
    override fun onResume() {
        super.onResume()

        btnSave?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // All three checks must pass; if any one fails, nothing is written and only the
                // warnings are updated.
                if (hasEnteredName() && hasEnteredDateOfBirth() && hasEnteredGender()) {
                    val existingProfile = healthProfile
                    if (existingProfile != null) {
                        // Update
                        existingProfile.name = nameEdit?.getText().toString();
                        existingProfile.formatAndSetBirthdate(mYear, mMonth, mDay);
                        existingProfile.isSelf = setAsMe?.isChecked ?: false;
                        existingProfile.gender = workingGender;
                        existingProfile.isComplete = true;
                        // Keeps healthProfileId in step with the saved profile for later pushes to
                        // the meds screen.
                        healthProfileId = existingProfile.id ?: "0"
                        healthProfileList?.updateHealthProfile(existingProfile)
                    } else {
                        // Create new
                        var healthProfile = SCEHealthProfile()
                        // A new profile gets a fresh id from CCNumberUtil, and the same value is
                        // copied into healthProfileId.
                        healthProfile.id = CCNumberUtil.generateId();
                        healthProfileId = healthProfile.id ?: "0"
                        healthProfile.name = nameEdit?.getText().toString();
                        healthProfile.formatAndSetBirthdate(mYear, mMonth, mDay);
                        healthProfile.isSelf = setAsMe?.isChecked ?: false;
                        healthProfile.gender = workingGender;
                        healthProfile.isComplete = true;
                        healthProfileList?.addHealthProfile(healthProfile)
                    }

                    // Save
                    ccHost?.let { ccHost ->
                        healthProfileList?.save(ccHost)
                    }

                    // Log analytics, then return to the calling fragment
                    if (returnToFrag is CCFragProfileSelect) {
                        // The event is only sent when the caller is a profile-select or meds-root
                        // fragment; any other caller gets no event.
                        firebaseEvent(
                                "create_profile",
                                "from_module" to ccHost?.getString(R.string.analytics_event_value_symptoms)
                        )
                    } else if (returnToFrag is CCFragMedsRoot) {
                        firebaseEvent(
                                "create_profile",
                                "from_module" to ccHost?.getString(R.string.analytics_event_value_meds)
                        )
                    }
                    // The caller is reloaded before the back press, so it shows the saved profile
                    // when it becomes visible.
                    returnToFrag?.reload()

                    ccHost?.let { ccHost ->
                        ccHost.onBackPressed()
                    }
                } else {
                    // Each warning is set on its own, so fields that have been fixed hide their
                    // warning while failing ones show theirs. For example, with a name entered but
                    // no gender, the name warning goes away and the gender warning appears.
                    if (!hasEnteredName()) {
                        nameWarning?.setVisibility(View.VISIBLE);
                    } else {
                        nameWarning?.setVisibility(View.GONE);
                    }

                    if (!hasEnteredDateOfBirth()) {
                        dateOfBirthWarning?.setVisibility(View.VISIBLE);
                    } else {
                        dateOfBirthWarning?.setVisibility(View.GONE);
                    }

                    if (!hasEnteredGender()) {
                        genderWarning?.setVisibility(View.VISIBLE);
                    } else {
                        genderWarning?.setVisibility(View.GONE);
                    }
                }
            }
        })

    }

    /**
     * The generic screen view is logged on every start, and a second, caller-specific view is
     * logged only for the two known caller types.
     */
    override fun onStart() {
        super.onStart()
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_what_to_do))
        if (returnToFrag is CCFragProfileSelect) {
            firebaseScreenView(ccHost?.getString(R.string.analytics_screen_symptoms_create_profile))
        } else if (returnToFrag is CCFragMedsRoot) {
            firebaseScreenView(ccHost?.getString(R.string.analytics_screen_meds_create_profile))
        }
    }

}
