/*
 * Lets the user start a symptom check in one of two ways: without a profile, using an age group
 * and gender picked on segmented controls, or with a saved health profile chosen from a grid.
 * Picking an incomplete profile, or pressing the create button, opens the profile modal instead.
 * onCreateView clears the host's encounter, wires the views and buttons, and loads the saved
 * profiles into the grid adapter. Each start path builds a fresh SCEEncounter, stores it on the
 * host and pushes the symptom browser. workingGender and workingIsPeds hold the no-profile choices
 * between clicks and are written only by the segmentedSelect methods, while reload and onResume
 * load the profiles again.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.sc.CCProfileBtnAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.CCFragProfileModal
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragSymptomsInstructions
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

/**
 * Each view field is null until onCreateView finds it, and every access goes through ?., so a view
 * missing from the layout, or a call before inflation, does nothing.
 */
class CCFragProfileSelect : CCBaseFragment() {

    companion object {
        /**
         * Reused as backstackTag below, so this fragment's backstack entry carries this name.
         */
        const val TAG = "CCFragProfileSelect"
        const val VIEW_NAME = "CCSymptoms"
    }

    private var msgTop: TextView? = null
    private var msgBottom: TextView? = null
    private var btnSegmentedControlAdult: TextView? = null
    private var btnSegmentedControlChild: TextView? = null
    private var btnSegmentedControlMale: TextView? = null
    private var btnSegmentedControlFemale: TextView? = null
    private var btnSegmentedControlAny: TextView? = null
    private var btnCheckSymptoms: LinearLayout? = null
    private var btnCreateProfile: LinearLayout? = null
    private var iconBtnCheckSymptoms: TextView? = null
    private var iconBtnCreateProfile: TextView? = null
    private var iconBtnSymptomsInstructions: TextView? = null
    private var txtBtnCreateProfile: TextView? = null
    private var segmentedControlAge: LinearLayout? = null
    /**
     * Gender for a check without a profile. It is null only until segmentedSelectAny runs in
     * onCreateView, and the click handler falls back to ANY in that case as well.
     */
    internal var workingGender: SCEHealthProfile.GenderType? = null
    /**
     * Starts true. In the peds app the age buttons are never wired, so a check without a profile
     * always uses CHILD there; in the full app segmentedSelectAdult sets this false during
     * onCreateView.
     */
    internal var workingIsPeds = true
    /**
     * Replaced with a newly loaded list by onCreateView, reload and onResume.
     */
    internal var healthProfileList: SCEHealthProfileList? = null
    internal var listProfiles: ExpandableHeightGridView? = null
    /**
     * Created in every onCreateView, but attached to the grid only once some profile exists,
     * either here or later in reload.
     */
    internal var adapter: CCProfileBtnAdapter? = null
    private var btnSymptomsInstructions: LinearLayout? = null

    override val backstackTag: String = TAG

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val layout = (inflater).inflate(com.velvetro.ccframework.R.layout.ac_frag_select_profile_age_gender, container, false)
        // Without a host, the bare layout is returned with no texts, icons or click handlers set.
        val host = ccHost ?: return layout

        // The earlier encounter is dropped first, so nothing from a previous check carries over; a
        // new one is built only when a start button or profile is clicked.
        host.clearEncounter()
        // Uses the same preference key that onResume reads, so the right nav button and the
        // automatic overlay point at the same onboarding content.
        host.setRightNavToModOnboarding(host.smOnboardingFilename, "ModSCDontShow", host.getString(com.velvetro.ccframework.R.string.analytics_screen_symptoms_onboarding))

        val str = host.getString(com.velvetro.ccframework.R.string.title_symptom_checker)
        this.title = str

        msgTop = layout.findViewById<TextView>(com.velvetro.ccframework.R.id.msg_top)
        msgBottom = layout.findViewById<TextView>(com.velvetro.ccframework.R.id.msg_bottom)

        btnSegmentedControlAdult = layout.findViewById<TextView>(com.velvetro.ccframework.R.id.btn_adult)
        btnSegmentedControlChild = layout.findViewById<TextView>(com.velvetro.ccframework.R.id.btn_child)
        segmentedControlAge = layout.findViewById<LinearLayout>(com.velvetro.ccframework.R.id.group_segmented_control_age)
        btnSegmentedControlMale = layout.findViewById<TextView>(com.velvetro.ccframework.R.id.btn_male)
        btnSegmentedControlFemale = layout.findViewById<TextView>(com.velvetro.ccframework.R.id.btn_female)
        btnSegmentedControlAny = layout.findViewById<TextView>(com.velvetro.ccframework.R.id.btn_any)

        iconBtnCheckSymptoms = layout.findViewById<TextView>(com.velvetro.ccframework.R.id.btn_check_symptoms_icon)
        iconBtnCreateProfile = layout.findViewById<TextView>(com.velvetro.ccframework.R.id.btn_create_profile_icon)
        txtBtnCreateProfile = layout.findViewById<TextView>(com.velvetro.ccframework.R.id.btn_create_profile_text)
        btnCheckSymptoms = layout.findViewById<LinearLayout>(com.velvetro.ccframework.R.id.btn_check_symptoms)
        btnCreateProfile = layout.findViewById<LinearLayout>(com.velvetro.ccframework.R.id.btn_create_profile)
        listProfiles = layout.findViewById<ExpandableHeightGridView>(com.velvetro.ccframework.R.id.list_select_profile)

        iconBtnSymptomsInstructions = layout.findViewById<TextView>(com.velvetro.ccframework.R.id.btn_symptoms_instructions_icon)
        btnSymptomsInstructions  = layout.findViewById<LinearLayout>(R.id.btn_symptoms_instructions)

        //I may not need this "safe" check with kotlin...
        iconBtnCheckSymptoms?.let {
            it.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
        }
        iconBtnCheckSymptoms?.let {
            // The ICONSET_FONTAWESOME and icon name go to host.getIcon, and the text is drawn with the
            // fontawesome typeface set just above. The typeface must match for the glyph to
            // render.
            it.text = host.getIcon(ICONSET_FONTAWESOME, "fa-chevron-circle-right")
        }
        iconBtnCreateProfile?.let {
            it.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
        }
        iconBtnCreateProfile?.let {
            it.text = host.getIcon(ICONSET_FONTAWESOME, "fa-user-plus")
        }
        iconBtnSymptomsInstructions?.let {
            it.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
        }
        iconBtnSymptomsInstructions?.let {
            it.text = host.getIcon(ICONSET_FONTAWESOME, "fa-info-circle")
        }

        adapter = CCProfileBtnAdapter(inflater)
        healthProfileList = SCEHealthProfileList()
        // load takes the host as its context. The size check below decides whether the profile
        // grid is filled at all.
        healthProfileList?.load(host)
        healthProfileList?.let {
            // With zero profiles, the grid keeps its layout visibility and the adapter is given no
            // list here.
            if (it.size() > 0) {
                showViewsForExistingProfiles()

                listProfiles?.isFocusable = false
                // Expanded mode makes the grid measure all of its rows rather than scroll on its
                // own.
                listProfiles?.setExpanded(true)
                listProfiles?.setAdapter(adapter)
                adapter?.list = it.profiles
            }
        }

        //Make button click handlers
        btnCheckSymptoms?.setOnClickListener {

            //Check symptoms without a profile
            val encounter = SCEEncounter(host)
            // Example: in the peds app workingIsPeds stays true, which gives CHILD; in the full
            // app with Adult selected it is false, which gives ADULT.
            encounter.setAge(if (workingIsPeds) SCEEncounter.AgeGroup.CHILD else SCEEncounter.AgeGroup.ADULT)
            encounter.setGender(workingGender ?: SCEHealthProfile.GenderType.ANY)
            // The encounter must be set on the host before the browser is shown, because the
            // browser is created without any encounter passed to it.
            host.encounter = encounter
            val fragment = CCFragSymptomBrowser()
            host.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            // Sends the no-profile analytics value; the profile path further down sends the
            // matching profile value under the same event name.
            firebaseEvent("check_symptoms", "profile" to host.getString(com.velvetro.ccframework.R.string.analytics_event_value_no_profile))
        }

        btnCreateProfile?.setOnClickListener {
            //Create a new health profile
            val fragment = CCFragProfileModal()
            // Inside the listener lambda, this is still the fragment, because the lambda has no
            // receiver of its own. The modal is therefore handed this screen as its return target.
            fragment.returnToFrag = this
            // Presented as an overlay that slides up on entry and slides down on exit, while the
            // screen underneath uses the dont_move animators.
            host.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY,
                    com.velvetro.acframework.R.animator.frag_slide_up,
                    com.velvetro.acframework.R.animator.dont_move,
                    com.velvetro.acframework.R.animator.dont_move,
                    com.velvetro.acframework.R.animator.frag_slide_out_down))        }


        // Any is the default gender on every creation, and it is set before the gender listeners
        // are attached.
        segmentedSelectAny()
        btnSegmentedControlMale?.setOnClickListener { segmentedSelectMale() }
        btnSegmentedControlFemale?.setOnClickListener { segmentedSelectFemale() }
        btnSegmentedControlAny?.setOnClickListener { segmentedSelectAny() }

        btnSymptomsInstructions?.setOnClickListener{

            host.hideRightNav()
            firebaseEvent("select_symptoms_instructions")
            // The menu is looked up by the instructions title and the host's peds flag. If the
            // provider or the menu is null, the instructions fragment is still pushed, just with
            // no menu set.
            var menu:CCAPIMenu? = host.scContentProvider?.getSupplementalCCAPIMenu(host.getString(R.string.title_symptoms_instructions), host.isPeds)
            val frag = CCFragSymptomsInstructions()
            menu?.let{
                frag.setMenu(it)
            }
            host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
        }

        // Only the full app shows and wires the age control, defaulting to Adult. In the peds app
        // the age buttons get no listeners and keep whatever look the layout gives them.
        if (!host.isPeds) {
            showViewsForFullAge()
            segmentedSelectAdult()
            btnSegmentedControlAdult?.setOnClickListener { segmentedSelectAdult() }
            btnSegmentedControlChild?.setOnClickListener { segmentedSelectChild() }
        }

        listProfiles?.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->

            var selectedProfile = adapter?.getProfile(position)

            // A null profile and an incomplete profile both fall to the else branch, which opens
            // the modal.
            if(selectedProfile?.isComplete == true){

                // Only the peds app turns away adult profiles. In that case the toast is the only
                // outcome: no encounter is built and nothing is pushed.
                if(host.isPeds && selectedProfile.ageInYears >= 18){
                    Toast.makeText(host, host.getString(R.string.toast_adult_profile_cant_be_used_in_peds_app), Toast.LENGTH_LONG).show()
                }
                else{

                    //Check symptoms with selected profile
                    val encounter = SCEEncounter(host)
                    // Profile ages 0..17 count as CHILD and 18+ as ADULT, so an 18-year-old
                    // profile in the full app gets the adult group. The peds check above rejects
                    // 18, so in the peds app this line only ever sees ages under 18.
                    encounter.setAge(if (selectedProfile.ageInYears < 18) SCEEncounter.AgeGroup.CHILD else SCEEncounter.AgeGroup.ADULT)
                    // Sets the age in days in addition to the group chosen just above, using the
                    // other setAge overload.
                    encounter.setAge(selectedProfile.ageInDays)
                    encounter.setGender(selectedProfile.gender ?: SCEHealthProfile.GenderType.ANY)
                    encounter.name = selectedProfile.name
                    // The name, id and isSelf values copy the profile's identity onto the
                    // encounter; the no-profile path sets none of these.
                    encounter.healthProfileId = selectedProfile.id
                    encounter.isHealthProfileIsSelf = selectedProfile.isSelf
                    host.encounter = encounter
                    val fragment = CCFragSymptomBrowser()
                    host.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                    // Sent only after the browser has been shown, so a check that is turned away
                    // in the peds app logs no event.
                    firebaseEvent("check_symptoms", "profile" to host.getString(com.velvetro.ccframework.R.string.analytics_event_value_profile))
                }
            }
            else{
                //Create a new health profile
                val fragment = CCFragProfileModal()
                fragment.returnToFrag = this
                // The modal gets the profile's id, or the string "0" when getProfile returned null
                // for this position.
                fragment.setHealthProfileId(selectedProfile?.id ?: "0")
                host.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY,
                        com.velvetro.acframework.R.animator.frag_slide_up,
                        com.velvetro.acframework.R.animator.dont_move,
                        com.velvetro.acframework.R.animator.dont_move,
                        com.velvetro.acframework.R.animator.frag_slide_out_down))
            }
        })

        return layout
    }


    /**
     * Called only when at least one profile exists. It shows the grid and switches the bottom
     * message and the create button to their with-profiles wording.
     */
    private fun showViewsForExistingProfiles() {
        listProfiles?.visibility = View.VISIBLE
        msgBottom?.text = ccHost?.getString(com.velvetro.ccframework.R.string.tagline_or_select_profile)
        txtBtnCreateProfile?.text = ccHost?.getString(com.velvetro.ccframework.R.string.btn_create_another_profile)
    }
    /**
     * Called only in the full app. It reveals the age control and replaces the top message.
     */
    private fun showViewsForFullAge() {
        segmentedControlAge?.visibility = View.VISIBLE
        msgTop?.text = ccHost?.getString(com.velvetro.ccframework.R.string.tagline_profile_select)
    }

    /**
     * Each segmentedSelect method marks its own button selected with primaryContrast text, and its
     * siblings unselected with primary text, then records the choice. With no host, it returns
     * before changing any view or state.
     */
    protected fun segmentedSelectMale() {
        val host = ccHost ?: return
        btnSegmentedControlMale?.isSelected = true
        btnSegmentedControlFemale?.isSelected = false
        btnSegmentedControlAny?.isSelected = false
        btnSegmentedControlMale?.setTextColor( ContextCompat.getColor(host, com.velvetro.ccframework.R.color.primaryContrast))
        btnSegmentedControlFemale?.setTextColor( ContextCompat.getColor(host,com.velvetro.ccframework.R.color.primary))
        btnSegmentedControlAny?.setTextColor(ContextCompat.getColor(host,com.velvetro.ccframework.R.color.primary))
        workingGender = SCEHealthProfile.GenderType.MALE
    }

    protected fun segmentedSelectFemale() {
        val host = ccHost ?: return
        btnSegmentedControlFemale?.isSelected = true
        btnSegmentedControlMale?.isSelected = false
        btnSegmentedControlAny?.isSelected = false
        btnSegmentedControlFemale?.setTextColor(ContextCompat.getColor(host,com.velvetro.ccframework.R.color.primaryContrast))
        btnSegmentedControlMale?.setTextColor(ContextCompat.getColor(host,com.velvetro.ccframework.R.color.primary))
        btnSegmentedControlAny?.setTextColor(ContextCompat.getColor(host,com.velvetro.ccframework.R.color.primary))
        workingGender = SCEHealthProfile.GenderType.FEMALE
    }

    /**
     * Also called once in onCreateView to set the default gender.
     */
    protected fun segmentedSelectAny() {
        val host = ccHost ?: return
        btnSegmentedControlAny?.isSelected = true
        btnSegmentedControlMale?.isSelected = false
        btnSegmentedControlFemale?.isSelected = false
        btnSegmentedControlAny?.setTextColor(ContextCompat.getColor(host,com.velvetro.ccframework.R.color.primaryContrast))
        btnSegmentedControlMale?.setTextColor(ContextCompat.getColor(host,com.velvetro.ccframework.R.color.primary))
        btnSegmentedControlFemale?.setTextColor(ContextCompat.getColor(host,com.velvetro.ccframework.R.color.primary))
        workingGender = SCEHealthProfile.GenderType.ANY
    }

    /**
     * Clears workingIsPeds, so a check without a profile uses ADULT.
     */
    protected fun segmentedSelectAdult() {
        val host = ccHost ?: return
        btnSegmentedControlAdult?.isSelected = true
        btnSegmentedControlChild?.isSelected = false
        btnSegmentedControlAdult?.setTextColor(ContextCompat.getColor(host,com.velvetro.ccframework.R.color.primaryContrast))
        btnSegmentedControlChild?.setTextColor(ContextCompat.getColor(host,com.velvetro.ccframework.R.color.primary))
        workingIsPeds = false
    }

    /**
     * Sets workingIsPeds, so a check without a profile uses CHILD.
     */
    protected fun segmentedSelectChild() {
        val host = ccHost ?: return
        btnSegmentedControlAdult?.isSelected = false
        btnSegmentedControlChild?.isSelected = true
        btnSegmentedControlChild?.setTextColor(ContextCompat.getColor(host,com.velvetro.ccframework.R.color.primaryContrast))
        btnSegmentedControlAdult?.setTextColor(ContextCompat.getColor(host,com.velvetro.ccframework.R.color.primary))
        workingIsPeds = true
    }

    /**
     * Loads the profiles again and resets the title. Unlike onCreateView, it also calls
     * notifyDataSetChanged, because the adapter may already be showing an older list.
     */
    override fun reload() {
        val host = ccHost ?: return

        healthProfileList = SCEHealthProfileList()
        healthProfileList?.load(host)
        /**
         * Display the loaded profiles, if any.
         */
        healthProfileList?.let{
            if (it.size() > 0) {
                showViewsForExistingProfiles()

                listProfiles?.isFocusable = false
                // Repeats the onCreateView setup, so a grid that was left unattached when there
                // were no profiles gets its adapter once the first profile appears.
                listProfiles?.setExpanded(true)
                listProfiles?.setAdapter(adapter)
                adapter?.list = it.profiles
                adapter?.notifyDataSetChanged()
            } else {
                // With no profiles left, the list is emptied.
                adapter?.list = it.profiles
                adapter?.notifyDataSetChanged()
            }
        }
        var str = host.getString(com.velvetro.ccframework.R.string.title_symptom_checker)
        // The host title is set directly here, while onCreateView sets the fragment's own title
        // property.
        host.setTitle(str)
    }

    override fun onResume() {
        super.onResume()
        val host = ccHost ?: return

        healthProfileList = SCEHealthProfileList()
        healthProfileList?.load(host)


        // Reads the same preferences file name and key that the onboarding setup uses elsewhere in
        // this class.
        val prefs = host.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        // A missing key reads as true. The overlay therefore appears on the first resume, and
        // again on every resume until the stored value becomes false.
        if (prefs.getBoolean("ModSCDontShow", true)) {
            val fragMod = CCFragModularOnboarding()
            fragMod.setData(host.smOnboardingFilename, host)
            // The overlay is given the same key that is checked here.
            fragMod.setPrefsKey("ModSCDontShow")
            fragMod.setAnalyticsScreen(host.getString(com.velvetro.ccframework.R.string.analytics_screen_symptoms_onboarding))
            host.showFragment(fragMod, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
        }
    }

    override fun onStart() {
        super.onStart()
        val host = ccHost
        // Logged on every start. When there is no host, the screen name passed in is null.
        firebaseScreenView(host?.getString(com.velvetro.ccframework.R.string.analytics_screen_symptoms_age_and_gender))
    }
}
