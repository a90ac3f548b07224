/*
 * Shows the alternate topics attached to a symptom-checker topic as a list and opens the chosen
 * one on a new problem screen. The host sets mTopic before the view is created. onCreateView then
 * reads the host's encounter, builds one row per alternate with the alternate object attached, and
 * sends list clicks to topicSelected. topicSelected logs an analytics event, looks up the full
 * topic by id through the host's content provider, and pushes a CCFragProblem. Two buttons either
 * hop back to the symptom browser or pop to the root screen.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCDosageAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic_AltTopic_Alternate
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_IONICONS

class CCFragRelatedCareguides : CCBaseFragment() {

    internal var adapter: CCDosageAdapter? = null
    /**
     * Must be assigned before onCreateView runs. If it is null, or there is no host, the inflated
     * layout is returned without a title, list rows or button handlers.
     */
    var mTopic: SCTopic? = null

    private var encounter: SCEEncounter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)

        val view = inflater.inflate(R.layout.ac_frag_alt_topics, container, false)
        if (ccHost == null || mTopic == null) {
            return view
        }

        // Kept so that topicSelected can report the encounter's age group label.
        encounter = ccHost!!.encounter

        title = if (mTopic!!.title != null) mTopic!!.title!! else ""

        val btnLayout = view.findViewById<LinearLayout>(R.id.group_list)
        val btnNo = view.findViewById<LinearLayout>(R.id.btn_no)
        val btnMainMenu = view.findViewById<LinearLayout>(R.id.btn_main_menu)
        val btnNoText = view.findViewById<TextView>(R.id.btn_no_icon)
        val btnMainMenuText = view.findViewById<TextView>(R.id.btn_main_menu_icon)
        val list = view.findViewById<ExpandableHeightListView>(R.id.list)

        btnNoText.typeface = ccHost!!.typefaceManager?.getTypefaceSafe("ionicons")
        btnNoText.text = ccHost!!.getIcon(ICONSET_IONICONS, "ion-md-arrow-dropleft-circle")

        btnMainMenuText.typeface = ccHost!!.typefaceManager?.getTypefaceSafe("fontawesome")
        btnMainMenuText.text = ccHost!!.getIcon(ICONSET_FONTAWESOME, "fa-th")

        // Expanded so the list grows to the height of all its rows instead of scrolling on its
        // own.
        list.isExpanded = true

        val alternateTopics = if (mTopic!!.altTopic != null) mTopic!!.altTopic!!.altTopics else null
        // If the alternate list is missing or empty, the list gets no adapter and group_list keeps
        // the visibility set in the layout; only this branch makes it visible.
        if (alternateTopics != null && alternateTopics.size > 0) {
            val dataList = ArrayList<CCRowData>()
            adapter = CCDosageAdapter(inflater, ccHost!!)
            for (i in alternateTopics.indices) {
                // Ids that are missing or fail to parse fall back to 0
                var alternateId = 0
                try {
                    alternateId = Integer.parseInt(if (alternateTopics[i].id != null) alternateTopics[i].id else "0")
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                val item = CCRowData(if (alternateTopics[i].title != null) alternateTopics[i].title!! else "", alternateId)
                // The source alternate rides on the row so the click handler can recover it by
                // position, without searching by id or title.
                item.`object` = alternateTopics[i]
                dataList.add(item)
            }

            if (adapter != null) {
                adapter!!.setRowValues(dataList)
            }
            list.adapter = adapter
            btnLayout.visibility = View.VISIBLE

            list.setOnItemClickListener { parent, view, position, id ->
                val rowData = if (adapter != null) adapter!!.getRowData(position) else null
                // A row whose object is not an alternate, or a position with no row data, is
                // ignored and nothing happens on the click.
                val alternateTopic = if (rowData != null && rowData.`object` is SCTopic_AltTopic_Alternate) rowData.`object` as SCTopic_AltTopic_Alternate? else null
                if (alternateTopic != null) {
                    topicSelected(alternateTopic)
                }
            }
        }

        // The host is captured once as a non-null local so the click lambdas below do not re-check
        // ccHost when they fire.
        val host = ccHost!!
        btnNo.setOnClickListener {
            host.hopBackwards("CCFragSymptomBrowser")
        }
        btnMainMenu.setOnClickListener {
            host.popToRoot()
        }

        return view
    }

    internal fun topicSelected(mAlternateTopic: SCTopic_AltTopic_Alternate) {
        firebaseEvent("select_related_care_guide", "age_group" to encounter?.ageGroupLabel,
            "from_title" to mTopic?.title,
            "from_id" to mTopic?.id,
            "to_title" to mAlternateTopic.title,
            "to_id" to mAlternateTopic.id
            )
        val problem = CCFragProblem()
        // A missing id is looked up as "0". If no topic comes back, the problem fragment is still
        // pushed, just without a topic set.
        val mTopic = ccHost?.scContentProvider?.getTopic(mAlternateTopic.id ?: "0")
        if (mTopic != null) {
            problem.setSCTopic(mTopic)
        }
        ccHost?.showFragment(problem, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
    }

    override fun onStart() {
        super.onStart()
        // Reported on every start, so returning to this screen logs another screen view under the
        // name from the string resource.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_alternate_topics))
    }
}
