/*
 * Builds the Meds module's root screen: it inflates the layout, wires buttons that open the
 * dosage-table, pharmacy and profile-creation screens, and lists the health profiles loaded from
 * storage. All setup in onCreateView runs only when ccHost is available. When at least one profile
 * exists, the adapter gets one row per profile and the list section is revealed. reload() repeats
 * the list build so the screen can refresh after profiles change. onResume reloads the profiles
 * and presents the onboarding overlay while the "ModMDontShow" preference is true or has never
 * been written. Tapping a profile row pushes CCFragMedsAllergies for that profile's id.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCProfileListAdapter
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.fragment.symptomchecker.CCFragDosageTableList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView

/*
This is the root fragment for the Meds Module
 */

class CCFragMedsRoot : CCBaseFragment() {
    /**
     * A fresh instance replaces this in onCreateView, reload and onResume; each one is loaded from
     * storage through the host.
     */
    internal var healthProfileList: SCEHealthProfileList? = null
    /**
     * The row click listeners read this property when the tap happens, not when the listener is
     * created, so they use whichever adapter reload() installed last.
     */
    internal var adapter: CCProfileListAdapter? = null

    private var labelListDosageTables: TextView? = null
    private var labelListProfiles: TextView? = null
    private var listProfiles: ExpandableHeightListView? = null
    private var btnCreateProfile: LinearLayout? = null
    private var btnDosageAdult: RelativeLayout? = null
    private var btnDosageChild: RelativeLayout? = null
    private var iconBtnCreateProfile: TextView? = null
    private var textBtnCreateProfile: TextView? = null
    private var disclosureDosageAdult: TextView? = null
    private var disclosureDosageChild: TextView? = null
    private var btnPharmacy: RelativeLayout? = null
    private var disclosurePharmacy: TextView? = null
    private var groupListProfiles: LinearLayout? = null
    private var msgBottom: TextView? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.ac_frag_meds_root, container, false)
        val ccHost = ccHost
        // Every view lookup and listener is inside this block, so with no host the inflated view
        // is returned with no icons, listeners or profile rows.
        ccHost?.let {
            val title = it.getString(R.string.title_meds)
            this.title = title

            // Uses the same onboarding file and preference key that onResume checks, so the right
            // nav item reopens the same onboarding.
            ccHost.setRightNavToModOnboarding("medsModuleOnboarding.json", "ModMDontShow")

            labelListDosageTables = view.findViewById(R.id.label_list_dosage_tables)
            labelListProfiles = view.findViewById(R.id.label_list_profiles)
            msgBottom = view.findViewById(R.id.msg_bottom)
            iconBtnCreateProfile = view.findViewById(R.id.btn_create_profile_icon)
            textBtnCreateProfile = view.findViewById(R.id.btn_create_profile_text)
            listProfiles = view.findViewById(R.id.list)
            groupListProfiles = view.findViewById(R.id.group_list)
            btnCreateProfile = view.findViewById(R.id.btn_create_profile)
            btnDosageAdult = view.findViewById(R.id.dosage_adult)
            btnDosageChild = view.findViewById(R.id.dosage_child)
            disclosureDosageAdult = view.findViewById(R.id.dosage_adult_disclosure)
            disclosureDosageChild = view.findViewById(R.id.dosage_child_disclosure)
            btnPharmacy = view.findViewById(R.id.pharmacy)
            disclosurePharmacy = view.findViewById(R.id.pharmacy_disclosure)


            // The font is set before the text so that the glyph string from getIcon draws as an
            // icon; the three disclosure arrows below repeat this pattern.
            if (iconBtnCreateProfile != null) {
                val tm = it.typefaceManager
                iconBtnCreateProfile!!.typeface = tm?.getTypefaceSafe("fontawesome")
            }

            iconBtnCreateProfile?.text = it.getIcon(ICONSET_FONTAWESOME, "fa-user-plus")
            btnCreateProfile?.setOnClickListener {
                val tmpFrag = CCFragProfileModal()
                // Gives the modal a reference back to this fragment.
                tmpFrag.returnToFrag = this@CCFragMedsRoot

                // The modal slides up over this screen and slides down on exit, and this screen
                // stays still in both directions.
                ccHost.showFragment(tmpFrag, ACTransactionConfig(
                        ACBaseFragment.NavMode.PRESENT_OVERLAY,
                        com.velvetro.acframework.R.animator.frag_slide_up,
                        com.velvetro.acframework.R.animator.dont_move,
                        com.velvetro.acframework.R.animator.dont_move,
                        com.velvetro.acframework.R.animator.frag_slide_out_down))
            }

            if (disclosureDosageAdult != null) {
                val tm = it.typefaceManager
                disclosureDosageAdult!!.typeface = tm?.getTypefaceSafe("fontawesome")
            }
            disclosureDosageAdult?.text = it.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")

            if (disclosureDosageChild != null) {
                val tm = it.typefaceManager
                disclosureDosageChild!!.typeface = tm?.getTypefaceSafe("fontawesome")
            }
            disclosureDosageChild?.text = it.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")

            if (disclosurePharmacy != null) {
                val tm = it.typefaceManager
                disclosurePharmacy!!.typeface = tm?.getTypefaceSafe("fontawesome")
            }
            disclosurePharmacy?.text = it.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")

            // In peds mode neither the visibility nor a listener is set, so the adult button keeps
            // the visibility declared in the layout and does nothing when tapped.
            if (!it.isPeds) {
                //Adult dosage tables are only offered outside peds mode
                btnDosageAdult?.visibility = View.VISIBLE

                btnDosageAdult?.setOnClickListener {
                    //Show the list of dosage tables
                    val tmpFrag = CCFragDosageTableList()
                    tmpFrag.setPeds(false)
                    // Hides the right nav item configured above before pushing the next screen.
                    ccHost.hideRightNav()
                    ccHost.showFragment(tmpFrag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                }
            }

            btnDosageChild?.setOnClickListener {
                val tmpFrag = CCFragDosageTableList()
                tmpFrag.setPeds(true)
                ccHost.hideRightNav()
                ccHost.showFragment(tmpFrag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }


            healthProfileList = SCEHealthProfileList()
            healthProfileList!!.load(ccHost)

            //Show list of saved profiles
            if (healthProfileList!!.size() > 0) {
                // The adapter is created only when profiles exist; otherwise the list has no
                // adapter, and the bottom message and list group keep the visibility set in the
                // layout.
                adapter = CCProfileListAdapter(inflater, ccHost as ACHostActivity)
                val profiles = if (healthProfileList != null) healthProfileList!!.profiles else null
                val rowValues = ArrayList<CCRowData>()
                if (profiles != null) {
                    for (profile in profiles) {
                        val name = profile.name ?: ""
                        // The row key is the hash of the id, and 0 when the id is null, so keys
                        // are not guaranteed unique: two profiles without ids both get 0.
                        val key = profile.id?.hashCode() ?: 0
                        val row = CCRowData(name, key)
                        row.setObject(profile)
                        rowValues.add(row)
                    }
                }
                adapter!!.setRowValues(rowValues)
                listProfiles?.setAdapter(adapter)
                listProfiles?.isExpanded = true

                // position indexes the rowValues order, which follows the order of
                // healthProfileList.profiles.
                listProfiles?.setOnItemClickListener { parent, view, position, id ->
                    //Open meds screen for profile
                    val rowData = adapter?.getRowData(position)
                    val profile = rowData?.`object` as? SCEHealthProfile
                    val profileId = profile?.id

                    val frag = CCFragMedsAllergies()
                    // A row whose object is not an SCEHealthProfile, or a profile with a null id,
                    // opens the allergies screen with id "0".
                    frag.setHealthProfileId(profileId ?: "0")
                    ccHost.hideRightNav()
                    // Logs the analytics event before the push, tagged with the Meds module value.
                    firebaseEvent("view_medication_list", "from_module" to ccHost.getString(R.string.analytics_event_value_meds))
                    ccHost.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                }

                showViewsForExistingProfiles()
            }

            btnPharmacy?.setOnClickListener {
                val tmpFrag = CCFragPharmacy()
                ccHost.hideRightNav()
                ccHost.showFragment(tmpFrag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
        }
        return view
    }

    /**
     * Switches the layout from its no-profiles state to its list state; nothing here switches it
     * back.
     */
    private fun showViewsForExistingProfiles() {
        msgBottom?.visibility = View.GONE
        groupListProfiles?.visibility = View.VISIBLE
        labelListProfiles?.visibility = View.VISIBLE

        val host = ccHost
        // With no host, the text becomes null and the create button shows no label.
        textBtnCreateProfile?.text = host?.getString(R.string.btn_create_another_profile)
    }

    /**
     * Rebuilds the profile list and adapter from storage and restores the title. If no profiles
     * remain, the list is emptied but the other views and the listener are left as they were.
     */
    public override fun reload() {
        // Only NullPointerException is caught and printed, for example from the !! accesses; any
        // other exception propagates to the caller.
        try {
            val ccHost = ccHost
            if (ccHost != null) {
                healthProfileList = SCEHealthProfileList()
                healthProfileList!!.load(ccHost)
                val inflater = ccHost.layoutInflater

                // The adapter is replaced even when there are no profiles; it is then attached
                // empty, so the list shows no rows.
                adapter = CCProfileListAdapter(inflater, ccHost as ACHostActivity)

                // With zero profiles, none of the list-state views is changed; only the empty
                // adapter is attached in the else branch.
                if (healthProfileList!!.size() > 0) {
                    showViewsForExistingProfiles()

                    val profiles = healthProfileList!!.profiles

                    val rowValues = ArrayList<CCRowData>()

                    if (profiles != null) {
                        for (profile in profiles) {
                            val name = profile.name ?: ""
                            val key = profile.id?.hashCode() ?: 0
                            val row = CCRowData(name, key)
                            row.setObject(profile)
                            rowValues.add(row)
                        }
                    }
                    adapter!!.setRowValues(rowValues)
                    listProfiles?.setAdapter(adapter)
                    listProfiles?.isExpanded = true
                    // Called after setAdapter so the list redraws from the new rows even if the
                    // view had already laid out an earlier adapter.
                    adapter!!.notifyDataSetChanged()

                    // The listener is set again on every reload and matches the one in
                    // onCreateView, so row taps behave the same after a refresh.
                    listProfiles?.setOnItemClickListener { parent, view, position, id ->
                        //Open meds screen for profile
                        val rowData = adapter?.getRowData(position)
                        val profile = rowData?.`object` as? SCEHealthProfile
                        val profileId = profile?.id

                        val frag = CCFragMedsAllergies()
                        frag.setHealthProfileId(profileId ?: "0")
                        ccHost.hideRightNav()
                        firebaseEvent("view_medication_list", "from_module" to ccHost.getString(R.string.analytics_event_value_meds))
                        ccHost.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                    }
                } else {
                    listProfiles?.setAdapter(adapter)
                }
                val title = ccHost.getString(R.string.title_meds)
                // Sets the title on the host directly, whereas onCreateView assigns the fragment's
                // title property.
                ccHost.setTitle(title)
            }
        } catch (ex: NullPointerException) {
            ex.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()

        val host = ccHost
        if (host != null) {
            healthProfileList = SCEHealthProfileList()
            // Only the field is refreshed here; the list views and adapter are not rebuilt, which
            // is the job of reload().
            healthProfileList!!.load(host)

            // Mode 0 is a private preferences file. A key that was never written reads as true, so
            // onboarding appears on the first visit.
            val settings = host.getSharedPreferences("HostActivity", 0)
            val mustDisplay = settings.getBoolean("ModMDontShow", true)
            if (mustDisplay) {
                // The onboarding fragment is given the same json file and key, so it uses the same
                // preference that this check reads.
                val frag = CCFragModularOnboarding()
                frag.setData("medsModuleOnboarding.json", host)
                frag.setPrefsKey("ModMDontShow")
                // Presented as an overlay on top of this screen. It is shown on every resume while
                // the key stays true, not only on the first visit.
                host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
            }

        }
    }

    override fun onStart() {
        super.onStart()
        val host = ccHost
        // Logs the screen view on each start; with no host the screen name passed is null.
        firebaseScreenView(host?.getString(R.string.analytics_screen_meds))
    }

    companion object {
        private const val TAG = "CCFragMedsRoot"
        /**
         * A public constant naming this screen.
         */
        const val VIEW_NAME: String = "CCMedications"
    }

}
