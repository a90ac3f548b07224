/*
 * Edits a single medication inside a stored health profile, either creating a new one or changing
 * an existing one. The caller sets the profile id and, optionally, a medication id. onResume then
 * loads the profile list, finds the profile and medication, fills the text fields, and wires the
 * remove button, text watchers and back action. Any text change marks the screen dirty through
 * setNewChanges, which also enables the save button; saving copies the fields into the medication,
 * writes the whole profile list back and clears the dirty flag.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEMedication
import com.velvetro.ccframework.util.CCNumberUtil
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

class CCFragMedEdit : CCBaseFragment() {

    /**
     * Dirty flag for unsaved edits. It is only changed through setNewChanges, so the save button's
     * enabled state always follows it.
     */
    private var newChanges: Boolean = false
    private var parent: LinearLayout? = null

    protected var btnSave: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null

    private var iconBtnCallPharmacy: TextView? = null
    private var iconBtnRemoveMed: TextView? = null

    internal var btnDiscard: TextView? = null

    internal var btnCancel: TextView? = null

    protected var btnSaveIcon: TextView? = null

    private var editMedName: EditText? = null
    private var editDosage: EditText? = null
    private var editStrength: EditText? = null
    private var editFrequencyRoute: EditText? = null
    private var editNotes: EditText? = null
    private var editRxNumber: EditText? = null

    private var btnCallPharmacy: LinearLayout? = null
    private var btnRemoveMed: LinearLayout? = null
    private var btnMainMenu: LinearLayout? = null

    /**
     * Reloaded on every onResume. Edits reach storage by passing healthProfile to
     * updateHealthProfile and then saving this list.
     */
    internal var healthProfileList: SCEHealthProfileList? = null
    internal var healthProfile: SCEHealthProfile? = null
    internal var med: SCEMedication? = null

    /**
     * Set by the caller before the fragment resumes; without a profile id, onResume loads nothing
     * and wires no listeners. A null medId means a new medication is being added, and executeSave
     * fills it in after the first save.
     */
    internal var healthProfileId: String? = null
    internal var medId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.ac_frag_med_edit, container, false)

        editMedName = view.findViewById(R.id.edittext_meds_name) as EditText?
        editDosage = view.findViewById(R.id.edittext_dosage) as EditText?
        editStrength = view.findViewById(R.id.edittext_strength) as EditText?
        editFrequencyRoute = view.findViewById(R.id.edittext_frequency_route) as EditText?
        editRxNumber = view.findViewById(R.id.edittext_rx_number) as EditText?
        editNotes = view.findViewById(R.id.edittext_notes) as EditText?

        btnCallPharmacy = view.findViewById(R.id.btn_call_pharmacy) as LinearLayout?
        btnRemoveMed = view.findViewById(R.id.btn_remove_med) as LinearLayout?
        btnMainMenu = view.findViewById(R.id.btn_main_menu) as LinearLayout?

        iconBtnCallPharmacy = view.findViewById(R.id.btn_call_pharmacy_icon) as TextView?
        iconBtnRemoveMed = view.findViewById(R.id.btn_remove_med_icon) as TextView?
        iconBtnMainMenu = view.findViewById(R.id.btn_main_menu_icon) as TextView?

        btnSave = view.findViewById(R.id.btn_save) as LinearLayout?
        btnSaveIcon = view.findViewById(R.id.btn_save_icon) as TextView?

        parent = view.findViewById(R.id.section_input) as LinearLayout?

        val ccHost = ccHost
        // The title, the icon glyphs and the save, menu and pharmacy click handlers all need the
        // host activity, so they are skipped when the fragment has none.
        ccHost?.let {
            val strTitle = it.getString(R.string.title_medication)
            title = strTitle

            // Each icon TextView needs the FontAwesome typeface so that the glyph text returned by
            // getIcon renders as an icon.
            iconBtnCallPharmacy?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnCallPharmacy?.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-phone")

            iconBtnRemoveMed?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnRemoveMed?.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-trash-o")

            iconBtnMainMenu?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnMainMenu?.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-th")

            btnSaveIcon?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            btnSaveIcon?.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-chevron-circle-right")

            btnSave?.setOnClickListener { trySave() }
            btnMainMenu?.setOnClickListener {

                // Without unsaved edits this goes straight to the root screen; otherwise popToRoot
                // only runs if the user picks discard in the warning dialog.
                if(!areNewChanges()){
                    ccHost.popToRoot()
                }else {
                    warnInsteadOfLeaving(object : ACNavBarAction {
                        override fun onAction() {
                            ccHost.popToRoot()
                        }
                    })
                }

            }

            btnCallPharmacy?.setOnClickListener {

                // Dials the stored pharmacy's phone number; when no pharmacy is stored, a long
                // toast asks the user to store one instead.
                if(ccHost.getPharmacy() != null)
                {
                    val dialAction = ACDialAction(ccHost)
                    dialAction.phone = ccHost.getPharmacy()?.phone
                    dialAction.execute()
                }
                else{
                    Toast.makeText(ccHost, ccHost.getString(R.string.toast_store_a_pharmacy), Toast.LENGTH_LONG).show()
                }
            }

        }

        // Starts clean with save disabled. This must come after setOnClickListener on btnSave,
        // because setting a click listener makes a view clickable again.
        setNewChanges(false)

        return view
    }

    /**
     * Read by onResume to look up the profile that the medication belongs to.
     */
    fun setHealthProfileId(healthProfileId: String){
        this.healthProfileId = healthProfileId
    }
    fun setMedId(medId: String){
        this.medId = medId
    }

    override fun onResume() {
        super.onResume()

        val ccHost: CCHostActivity? = ccHost

        if (null != ccHost) {

            // A new list is created and loaded on each resume, so the screen always works from the
            // stored state.
            healthProfileList = SCEHealthProfileList()
            healthProfileList?.load(ccHost)

            if (null == healthProfileId) {
                Log.i(TAG, "onResume():: healthProfileId == null")
            } else {
                Log.e(TAG, "onResume():: healthProfileId != null")

                healthProfile = healthProfileList?.getHealthProfile(healthProfileId)

                // For a new medication, an empty SCEMedication is created to receive the field
                // values, and hints describe what to type in each field.
                if(null == medId){
                    Log.i(TAG, "onResume():: medId == null")
                    med = SCEMedication()
                    editMedName?.hint = ccHost.getString(R.string.hint_med_name)
                    editDosage?.hint = ccHost.getString(R.string.hint_med_dosage)
                    editStrength?.hint = ccHost.getString(R.string.hint_med_strength)
                    editFrequencyRoute?.hint = ccHost.getString(R.string.hint_med_frequency)
                    editNotes?.hint = ccHost.getString(R.string.hint_med_notes)
                }
                else{
                    Log.i(TAG, "onResume():: medId != null")
                    // match is true only when the stored medication and med both exist and
                    // isExactMatch returns true. If it is false or null (for example on the first
                    // resume, when med is still null), med is re-read from the profile and the
                    // fields are refilled.
                    val match = healthProfile?.getMedication(medId ?: "")?.let { med?.isExactMatch(it) }
                    if(match != true){
                        med = if (null != medId && null != healthProfile) {
                            healthProfile?.getMedication(medId!!)
                        } else null
                        if (med?.name != null) {
                            editMedName?.setText(med?.name)
                        }

                        if (med?.dosage != null) {
                            editDosage?.setText(med?.dosage)
                        }
                        if (med?.strength != null) {
                            editStrength?.setText(med?.strength)
                        }
                        if (med?.frequency != null) {
                            editFrequencyRoute?.setText(med?.frequency)
                        }
                        if (med?.rx_number != null) {
                            editRxNumber?.setText(med?.rx_number)
                        }
                        if (med?.notes != null) {
                            editNotes?.setText(med?.notes)
                        }
                        // Filling fields with setText fires any MWatcher attached on an earlier
                        // resume, which sets the dirty flag. Resetting here keeps a freshly loaded
                        // medication from looking edited.
                        setNewChanges(false)
                    }
                }

                btnRemoveMed?.setOnClickListener {
                    MaterialDialog(ccHost).show {
                        title(R.string.alert_remove_confirm_med_title)
                        message(R.string.alert_remove_confirm_med_message)
                        // Confirming logs an analytics event, drops med from the profile, writes
                        // the profile back into the list, saves and returns to the previous
                        // screen. Nothing is changed when the profile or list is missing.
                        positiveButton(R.string.alert_btn_remove) { dialog ->
                            firebaseEvent("update_meds",
                                    "type" to ccHost.getString(R.string.analytics_event_value_remove),
                                    "field" to ccHost.getString(R.string.analytics_event_value_medication)
                            )
                            if (null != healthProfile && null != healthProfileList) {
                                if (null != med)
                                    healthProfile?.removeMedication(med!!)
                                if (null != healthProfile)
                                    healthProfileList?.updateHealthProfile(healthProfile!!)
                                healthProfileList?.save(ccHost)
                                med = null
                                ccHost.onBackPressed()
                            }
                        }
                        // Cancel only closes the dialog and leaves the medication untouched.
                        negativeButton(R.string.alert_btn_cancel) { dialog -> }
                    }
                }

                // Each field gets a watcher that marks edits and a focus listener that shows the
                // cursor only in the focused field.
                if (null != editNotes) {

                    editMedName?.addTextChangedListener(MWatcher())
                    editMedName?.onFocusChangeListener = MyFocusChangeListener()

                    editDosage?.addTextChangedListener(MWatcher())
                    editDosage?.onFocusChangeListener = MyFocusChangeListener()

                    editStrength?.addTextChangedListener(MWatcher())
                    editStrength?.onFocusChangeListener = MyFocusChangeListener()

                    editFrequencyRoute?.addTextChangedListener(MWatcher())
                    editFrequencyRoute?.onFocusChangeListener = MyFocusChangeListener()

                    editNotes?.addTextChangedListener(MWatcher())
                    editNotes?.onFocusChangeListener = MyFocusChangeListener()

                    editRxNumber?.addTextChangedListener(MWatcher())
                    editRxNumber?.onFocusChangeListener = MyFocusChangeListener()

                    // The notes field gets a Done key. Its handler hides the keyboard and returns
                    // false, so the action is not reported as consumed.
                    editNotes?.imeOptions = EditorInfo.IME_ACTION_DONE
                    editNotes?.setRawInputType(InputType.TYPE_CLASS_TEXT)
                    editNotes?.setOnEditorActionListener({ _, _, _ ->
                        hideKeyboard(editNotes as EditText)
                        false
                    })
                }

                // The nav bar's back action warns about unsaved edits the same way the main menu
                // button does; onPause replaces this action.
                ccHost.setLeftNavAction(object : ACNavBarAction {
                    override fun onAction() {
                        if(areNewChanges()) {
                            warnInsteadOfLeaving(object : ACNavBarAction {
                                override fun onAction() {
                                    ccHost.onBackPressed()
                                }
                            })
                        }else{
                            ccHost.onBackPressed()
                        }
                    }
                })
            }
        }
    }

    /**
     * Closes the keyboard, then offers discard, which runs the given action, or cancel, which
     * closes the dialog and stays on this screen.
     */
    internal fun warnInsteadOfLeaving(action : ACNavBarAction) {

        hideKeyboard()

        val ccHost: CCHostActivity? = ccHost
        if(null != ccHost){

            MaterialDialog(ccHost).show {

                title(R.string.alert_discard_title)

                positiveButton(R.string.alert_btn_discard) { dialog ->
                    action.onAction()
                }
                negativeButton(R.string.alert_btn_cancel) { dialog ->

                }
            }
        }
    }

    /**
     * Hides the soft keyboard via the dosage, strength, frequency, notes and Rx number fields,
     * skipping any that are null.
     */
    private fun hideKeyboard(){
        if(null != editDosage)
            hideKeyboard(editDosage!!)
        if(null != editStrength)
            hideKeyboard(editStrength!!)
        if(null != editFrequencyRoute)
            hideKeyboard(editFrequencyRoute!!)
        if(null != editNotes)
            hideKeyboard(editNotes!!)
        if(null != editRxNumber)
            hideKeyboard(editRxNumber!!)
    }

    /**
     * Delegates to the host activity and does nothing when no host is attached.
     */
    internal fun hideKeyboard(v: View) {
        val acHost = acHost
        acHost?.hideKeyboard(acHost, v)
    }

    // True if the text has anything left after trimming whitespace and control characters
    private fun didEnterSomething(editText: EditText): Boolean {
        // Scans inward: start advances past characters with code 32 or below (space and control
        // characters) until it finds another character, then end moves back the same way. For "
        // ab " start stops at 2 and end at 3, giving "ab" and true. For an empty or all-blank
        // string, start passes end, the substring is empty and the result is false.
        val strName = editText.text.toString()
        var start = 0
        var end = strName.length - 1
        var startFound = false
        var result = true
        while (start <= end) {
            val index = if (startFound == false) start else end
            val match = strName[index].toInt() <= 32
            if (startFound == false) {
                if (match) {
                    start++
                } else {
                    startFound = true
                }
            } else {
                if (match) {
                    end--
                } else {
                    break
                }
            }
        }

        val str2 = strName.subSequence(start, end + 1).toString()
        if (str2.length <= 0) {
            result = false
        }
        return result
    }

    /**
     * Saving needs a loaded profile, a medication object and a non-blank name. Otherwise a toast
     * asks for the name, using fixed English text when there is no host to read the string
     * resource from. If the name field itself is null, nothing happens.
     */
    private fun trySave(){
        editMedName?.let {
            if (null == healthProfile || null == med || !didEnterSomething(it)) {
                val ccHost = ccHost
                val strToast: String = if(ccHost != null)
                    ccHost.getString(R.string.toast_please_enter_med_name)
                else
                    "Please enter med name"

                toast(strToast)
            }
            else{
                executeSave()
            }
        }
    }

    private fun executeSave(){
        val ccHost = ccHost
        ccHost?.let {

            // Each non-null field text is copied into med, empty strings included, so clearing a
            // field clears the stored value.
            if(editMedName?.text != null)
                med?.name = editMedName?.text.toString()
            if(editDosage?.text != null)
                med?.dosage = editDosage?.text.toString()
            if(editStrength?.text != null)
                med?.strength = editStrength?.text.toString()
            if(editFrequencyRoute?.text != null)
                med?.frequency = editFrequencyRoute?.text.toString()
            if(editRxNumber?.text != null)
                med?.rx_number = editRxNumber?.text.toString()
            if(editNotes?.text != null)
                med?.notes = editNotes?.text.toString()

            // An existing medication is handed to updateMedication and confirmed with the updated
            // toast.
            if (null != medId) {
                Log.i(TAG, "executeSave():: medId != null. Updating medication")
                med?.let { healthProfile?.updateMedication(it) }
                var toastMsg = ccHost.getString(R.string.toast_med_updated)
                toast(toastMsg)
            } else {
                Log.i(TAG, "executeSave():: medId == null. Adding medication")
                // A new medication gets a generated id. Storing it in medId makes later saves on
                // this screen take the update branch instead of adding the medication again.
                med?.let { medValue ->
                    medValue.id = CCNumberUtil.generateId()
                    medId = medValue.id
                    healthProfile?.addMedication(medValue)
                }

                Toast.makeText(ccHost, ccHost.getString(R.string.toast_med_saved), Toast.LENGTH_SHORT).show()
            }

            // Both branches finish by writing the profile back into the list and saving the whole
            // list.
            healthProfile?.let {
                healthProfileList?.updateHealthProfile(it)
            }
            healthProfileList?.save(ccHost)

            firebaseEvent("update_meds",
                    "type" to ccHost.getString(R.string.analytics_event_value_save),
                    "field" to ccHost.getString(R.string.analytics_event_value_medication)
            )

            // Clears the dirty flag, which also disables save until the next edit.
            setNewChanges(false)
        }
    }

    /**
     * Restores a plain back action, so the discard warning tied to this fragment no longer runs
     * once it is paused.
     */
    override fun onPause() {
        super.onPause()

        val ccHost: CCHostActivity? = ccHost
        ccHost?.let {
            ccHost.setLeftNavAction(object : ACNavBarAction {
                override fun onAction() {
                    this@CCFragMedEdit.ccHost?.onBackPressed()
                }
            })
        }

    }

    /**
     * A background alpha of 128 out of 255 shows the button at about half opacity, and isClickable
     * false stops it reacting to taps.
     */
    private fun disableSaveBtn(){
        btnSave?.background?.alpha = 128
        btnSave?.isClickable = false
    }

    private fun enableSaveBtn(){
        btnSave?.background?.alpha = 255
        btnSave?.isClickable = true
    }

    /**
     * Read by the main menu and back handlers to decide whether to warn before leaving.
     */
    fun areNewChanges(): Boolean{
        Log.i(TAG, "areNewChanges(): " + newChanges)
        return newChanges
    }

    /**
     * Keeps the button state and the flag together: true enables save, and false greys it out and
     * makes it unclickable.
     */
    fun setNewChanges(newChanges: Boolean){
        Log.i(TAG, "setNewChanges: " + newChanges)
        if(newChanges)
            enableSaveBtn()
        else
            disableSaveBtn()
        this.newChanges = newChanges
    }

    /**
     * Any text change, including setText from code, marks the screen dirty. Because this runs in
     * beforeTextChanged, the first keystroke already enables save.
     */
    protected inner class MWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            setNewChanges(true)
        }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * Shows the blinking cursor only while a field has focus and hides it when focus moves away.
     */
    private inner class MyFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v is EditText) {
                v.isCursorVisible = hasFocus
            }
        }
    }

    /**
     * Logs a screen view each time the fragment starts; the screen name passed is null when there
     * is no host.
     */
    override fun onStart() {
        super.onStart()

        val ccHost = ccHost
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_medication_edit))
    }

    companion object {

        private const val TAG = "CCFragMedEdit"
    }
}
