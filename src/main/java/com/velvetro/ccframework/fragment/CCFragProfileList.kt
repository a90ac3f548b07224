/*
 * Shows the user's saved health profiles as a list and opens a profile screen for a tapped row or
 * for a new profile. All view setup happens in onCreateView and only when ccHost is non-null;
 * otherwise the inflated layout is returned with no title, rows or click listeners. The profiles
 * are loaded through the host, and each one is wrapped in a CCRowData that keeps the profile
 * object. The click handler reads that object back by position to get the profile id. The list
 * group is made visible only when at least one profile loaded, and then the add button switches to
 * its create-another wording. A privacy policy button opens the URL taken from the host's app
 * config.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCProfileListAdapter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView

class CCFragProfileList : CCBaseFragment() {

    private var btnPrivacyPolicyIcon: TextView? = null
    /**
     * Filled in onCreateView only when profiles exist, and read by position from the row click
     * listener.
     */
    internal var adapter: CCProfileListAdapter? = null
    /**
     * Replaced with a newly loaded list on every view creation, so coming back to this screen
     * re-reads the profiles.
     */
    internal var healthProfileList: SCEHealthProfileList? =
        null
    private var btnPrivacyPolicy: LinearLayout? = null
    /**
     * Read from the app config during view creation and read again at click time; it stays null
     * when the host has no app config.
     */
    private var privacyPolicyUrl: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.ac_frag_profile_list, container, false)
        val host = ccHost
        if (host != null) {
            val title = host.getString(R.string.title_profiles)
            this.title = title
            val appConfig =
                host.ccAppConfig
            privacyPolicyUrl = appConfig?.privacy_policy_url
            val list = view.findViewById<ExpandableHeightListView>(R.id.list)
            val linearListGroup = view.findViewById<LinearLayout>(R.id.group_list)
            val linearBtnAdd = view.findViewById<View>(R.id.btn_add) as LinearLayout
            val btnAddIcon = view.findViewById<View>(R.id.btn_add_icon) as TextView
            val btnAddText = view.findViewById<TextView>(R.id.btn_add_text)
            btnPrivacyPolicy = view.findViewById(R.id.btn_privacy_policy)
            btnPrivacyPolicyIcon = view.findViewById(R.id.btn_privacy_policy_icon)
            healthProfileList = SCEHealthProfileList()
            healthProfileList?.load(host)
            // Elvis binds tighter than the comparison, so a null list counts as size 0 and the
            // whole list setup is skipped.
            if (healthProfileList?.size() ?: 0 > 0) {
                adapter = CCProfileListAdapter(inflater, host as ACHostActivity)
                val rowValues = healthProfileList?.profiles
                // Rows are built in the order the profiles iterate, and each keeps its profile
                // object so a tap can recover which profile it was.
                val rowValues2: MutableList<CCRowData> = ArrayList()
                if (rowValues != null) {
                    val iterator = rowValues.iterator()
                    while (iterator.hasNext()) {
                        val profile = iterator.next()
                        val name = profile.name
                        val dataId = profile.id
                        // Row id is derived from the profile id's hash (0 when there is no id)
                        val rowData = CCRowData(
                            name ?: "",
                            dataId.hashCode()
                        )
                        rowData.setObject(profile)
                        rowValues2.add(rowData)
                    }
                }
                adapter?.setRowValues(rowValues2)
                list.setAdapter(adapter)
                list.setExpanded(true)
                list.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->
                    val rowData = adapter?.getRowData(position)
                    val profile = rowData?.`object` as? SCEHealthProfile
                    // If the row is missing or its object is not an SCEHealthProfile, the id "0"
                    // is passed instead.
                    val healthProfileId = profile?.id ?: "0"

                    val frag = CCFragProfile()
                    frag.healthProfileId = healthProfileId
                    host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                }
                linearListGroup.visibility = View.VISIBLE
                btnAddText.text = host.getString(R.string.btn_create_another_profile)
            }
            val tfm = host.typefaceManager
            btnAddIcon.typeface = tfm?.getTypefaceSafe("fontawesome")
            btnAddIcon.text = host.getIcon(ICONSET_FONTAWESOME, "fa-user-plus")
            // Unlike a row tap, this pushes CCFragProfile without setting healthProfileId.
            linearBtnAdd.setOnClickListener { view ->
                val frag = CCFragProfile()
                host.showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
            btnPrivacyPolicyIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            btnPrivacyPolicyIcon?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-info-circle")
            // The URL is passed as it is at click time and may be null if the config had none.
            btnPrivacyPolicy?.setOnClickListener{
                val action = ACOpenURLAction(host as ACHostActivity)
                action.url = privacyPolicyUrl
                action.execute()
            }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        val host = ccHost
        // Logged on every start, so returning to this screen counts as another view; the screen
        // name is null when the host is missing.
        firebaseScreenView(host?.getString(R.string.analytics_screen_health_profiles))
    }

    companion object {
        const val VIEW_NAME: String = "CCHealthProfiles"
        private const val TAG: String = "CCFragProfileList"
    }
}
