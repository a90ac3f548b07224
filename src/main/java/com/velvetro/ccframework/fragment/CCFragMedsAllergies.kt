/*
 * Shows one health profile's medication list and an editable allergies field, reloading the data
 * on each resume and writing the allergies back on pause. onCreateView binds the views, makes the
 * allergies field drop focus and hide the keyboard on its editor action, and wires the add and
 * main-menu buttons through the host. onResume builds and loads a fresh profile list, finds the
 * profile by healthProfileId, and fills the title, message, allergies text and medication rows. It
 * also remembers the loaded allergies so onPause saves the whole list only when the field's text
 * differs from that value. Tapping a row or the add button pushes a CCFragMedEdit for this
 * profile, with "0" standing in for any missing id.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCMedAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEMedication
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

class CCFragMedsAllergies : CCBaseFragment() {
    internal var healthProfileId: String? = null
    private var btnMainMenu: LinearLayout? = null
    private var btnAddMed: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    private var iconBtnAddMed: TextView? = null
    private var msgTop: TextView? = null
    private var listMeds: ExpandableHeightListView? = null
    internal var healthProfileList: SCEHealthProfileList? = null
    internal var healthProfile: SCEHealthProfile? = null
    private var adapter: CCMedAdapter? = null
    private var editAllergies: EditText? = null
    private var parent: LinearLayout? = null
    private var allergiesValueOnResume: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.ac_frag_meds_allergies, container, false)
        msgTop = view.findViewById<TextView>(R.id.msg_top)
        iconBtnAddMed = view.findViewById<TextView>(R.id.btn_add_med_icon)
        iconBtnMainMenu = view.findViewById<TextView>(R.id.btn_main_menu_icon)
        listMeds = view.findViewById<ExpandableHeightListView>(R.id.list_meds)
        btnAddMed = view.findViewById<LinearLayout>(R.id.btn_add_med)
        btnMainMenu = view.findViewById<LinearLayout>(R.id.btn_main_menu)
        editAllergies = view.findViewById<EditText>(R.id.edit_allergies)
        parent = view.findViewById<LinearLayout>(R.id.section_input)

        val allergies = editAllergies
        // Plain text without a multi-line flag lets the keyboard offer the Done action rather than
        // a newline key.
        allergies?.imeOptions = EditorInfo.IME_ACTION_DONE
        allergies?.setRawInputType(InputType.TYPE_CLASS_TEXT)
        // The cursor is shown only while the field has focus, so moving focus away hides it.
        allergies?.onFocusChangeListener = MyFocusChangeListener()
        // Any editor action moves focus to the section_input container, which blurs the field, and
        // then hides the keyboard; returning false leaves the event unconsumed.
        allergies?.setOnEditorActionListener { v, actionId, keyEvent ->
            parent?.requestFocus()
            val acHost = this.acHost
            acHost?.hideKeyboard(acHost, allergies)
            false
        }
        // All host-dependent setup happens here; with no host the adapter stays null and neither
        // button gets a listener.
        val ccHost = ccHost
        ccHost?.let { ccHost ->
            adapter = CCMedAdapter(inflater, ccHost)
            iconBtnAddMed?.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
            iconBtnAddMed?.setText(ccHost.getIcon(ICONSET_FONTAWESOME, "fa-plus"))
            iconBtnMainMenu?.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
            iconBtnMainMenu?.setText(
                ccHost.getIcon(
                    ICONSET_FONTAWESOME,
                    "fa-th"
                )
            )
            btnAddMed?.setOnClickListener {
                val frag = CCFragMedEdit()
                // If no profile id was set, the edit screen receives "0".
                frag.setHealthProfileId(healthProfileId ?: "0")
                ccHost.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
            btnMainMenu?.setOnClickListener {
                ccHost.popToRoot()
            }
        }
        return view
    }

    /**
     * Must be called before the fragment resumes; otherwise onResume only logs an error and fills
     * nothing.
     */
    fun setHealthProfileId(healthProfileId: String) {
        this.healthProfileId = healthProfileId
    }

    /**
     * Ties cursor visibility to focus for whichever EditText it is attached to.
     */
    private inner class MyFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, gainFocus: Boolean) {
            if (v is EditText) {
                v.isCursorVisible = gainFocus
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val ccHost = ccHost
        ccHost?.let { ccHost ->
            healthProfileList = SCEHealthProfileList()
            healthProfileList?.load(ccHost)
            if (healthProfileId == null) {
                Log.e(TAG, "onResume():: healthProfileId == null")
            } else {
                Log.i(TAG, "onResume():: healthProfileId != null")
                // If no profile matches the id, the title becomes empty and onPause skips saving.
                healthProfile = healthProfileList?.getHealthProfile(healthProfileId)
                msgTop?.setText(healthProfile?.let { ccHost.getFlexibleString(R.array.with_context_start_recording_meds_allergies, it) })
                title = healthProfile?.name ?: ""
                ccHost.setTitle(title)
                // This is the baseline that shouldSave compares against in onPause.
                allergiesValueOnResume = healthProfile?.allergies
                // A null stored value leaves the field's current text in place rather than
                // clearing it.
                if (healthProfile?.allergies != null) {
                    editAllergies?.setText(healthProfile?.allergies)
                }
                if (healthProfile?.medications != null) {
                    Log.i(TAG, "onResume():: healthProfile.getMedications() != null")
                    healthProfile?.let { healthProfile ->
                        healthProfile.medications?.let { medications ->
                            val userList = ArrayList<CCRowData>(medications.size)
                            for (i in medications.indices) {
                                val med = medications[i]
                                // The row id is the hash of the medication id, or 0 when that id
                                // is null, so two medications without ids share id 0.
                                val userData = CCRowData(med.name ?: "", med.id?.hashCode() ?: 0)
                                userData.setObject(med)
                                userList.add(userData)
                            }
                            // The rows are rebuilt and the adapter reattached on each resume;
                            // isExpanded is set so the list is measured at full height inside its
                            // layout.
                            adapter?.setRowValues(userList)
                            listMeds?.adapter = adapter
                            listMeds?.isExpanded = true
                        }
                    }
                    // The click listener is only installed when the profile has a medication list.
                    listMeds?.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(
                            adapter: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            // The row at the tapped position carries its SCEMedication as its
                            // object; a null object or id sends "0" as the medication id.
                            val userData = this@CCFragMedsAllergies.adapter?.getRowData(position)
                            val persona = userData?.`object` as SCEMedication?
                            val frag = CCFragMedEdit()
                            frag.setHealthProfileId(healthProfileId ?: "0")
                            frag.setMedId(persona?.id ?: "0")
                            ccHost.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                        }
                    }
                } else {
                    Log.e(TAG, "healthProfile.medications was null")
                }
            }
        }
    }

    /**
     * Returns true only if the allergies text differs (ignoring case) from the value
     * loaded on resume, so an unchanged field is not written back to storage.
     */
    private fun shouldSave(originalValue: String?, allergies: EditText?): Boolean {
        // A null stored value counts as empty. For example, null stored and an empty field compare
        // equal, so nothing is saved, and "Peanuts" stored with "peanuts" typed also compares
        // equal, so the case change is not written.
        val originalValue = if (originalValue == null) "" else originalValue
        return !allergies?.text.toString().equals(originalValue, ignoreCase = true)
    }

    override fun onPause() {
        super.onPause()
        val ccHost = ccHost
        ccHost?.let { ccHost ->
            if(healthProfile != null) {
                if (shouldSave(allergiesValueOnResume, editAllergies)) {
                    // Logs an update_meds event with save and allergies values taken from string
                    // resources.
                    firebaseEvent("update_meds",
                        "type" to ccHost.getString(R.string.analytics_event_value_save),
                        "field" to ccHost.getString(R.string.analytics_event_value_allergies))
                    // The profile is changed in memory, replaced in the list, and then the whole
                    // list is saved through the host.
                    healthProfile?.allergies = editAllergies?.text.toString()
                    healthProfile?.let { healthProfileList?.updateHealthProfile(it) }
                    healthProfileList?.save(ccHost)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val ccHost = ccHost
        // Reports the medication and allergy list screen view on every start, including when
        // returning from the edit screen.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_medication_and_allergy_list))
    }

    companion object {
        private const val TAG = "CCFragMedsAllergies"
    }
}
