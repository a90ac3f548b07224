/*
 * Shows symptom-checker rows and turns a tap into the next screen, pushed on the host's stack. A
 * caller sets type, title and rows through setTopicList before the view is built. onCreateView
 * then binds them to a CCTopicListAdapter with the host's encounter. In a body-area list, taps
 * below the adapter's divider open another instance of this class for that area, and taps above it
 * go to topicSelected. Every other type treats a tap as a PAM title and opens its special topic.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCTopicListAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCPAMTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETopicStub

class CCFragTopicList : CCBaseFragment() {

    /**
     * Handed to the adapter only in onCreateView, so setTopicList must run before the view exists
     * or the list stays empty.
     */
    protected var rows: List<CCRowData> = emptyList()
    /**
     * Copied from the host in onCreateView; before that it is null and the selection methods skip
     * their encounter updates.
     */
    private var encounter: SCEEncounter? = null
    protected var adapter: CCTopicListAdapter? = null

    companion object {
        private const val TAG = "ACTopicListFrag"
        const val TYPE_BODY_AREA_LIST = 5000
        const val TYPE_PAM_CATEGORY_LIST = 5001
    }

    /**
     * Only TYPE_BODY_AREA_LIST is ever tested, so the default 0 and every other value take the PAM
     * path.
     */
    var type = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        super.onCreateView(inflater, container, savedState)
        val view = inflater.inflate(R.layout.ac_frag_ba_topic_list, container, false)
        val listView = view.findViewById<View>(R.id.list) as ListView

        val ccHostActivity = ccHost
        // Without a host nothing is bound and the inflated view is returned with an empty list.
        if (ccHostActivity != null) {
            encounter = ccHostActivity.encounter

            adapter = CCTopicListAdapter(ccHostActivity as ACHostActivity)
            if (adapter != null) {
                if (type == TYPE_BODY_AREA_LIST) {
                    adapter?.setRowValues(rows, title, encounter)
                } else {
                    adapter?.setRowValues(rows)
                }

                listView.adapter = adapter
                listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // DON'T TREAT IT AS A CLICK UNLESS IT'S TYPE 1
                        if (adapter!!.getItemViewType(position) != 1)
                            return

                        if (type == CCFragTopicList.TYPE_BODY_AREA_LIST) {
                            val row = adapter!!.getRowData(position)

                            // Rows after the divider are body areas named by their text, and rows
                            // up to it carry an SCTitle; with the divider at 4, a tap at 5 calls
                            // bodyAreaSelected and a tap at 3 calls topicSelected.
                            if (position > adapter!!.otherBodyAreasDividerPosition) {
                                bodyAreaSelected(row?.text ?: "")
                            } else {
                                val st = row?.`object` as SCTitle?
                                if (st != null) {
                                    topicSelected(st)
                                }
                            }
                        } else {
                            val row = adapter!!.getRowData(position)
                            // The PAM row's string id is parsed as an integer for the lookup; a
                            // missing title or id falls back to "0", and a non-numeric id makes
                            // parseInt throw.
                            val pamTitle = row?.`object` as SCPAMTitle?
                            val pamTopic = ccHostActivity.scContentProvider?.getPAMTopic(Integer.parseInt(pamTitle?.id ?: "0"))
                            val action = ACShowViewAction(ccHostActivity as ACHostActivity)
                            action.template = "specialtopic"
                            action.title = pamTopic?.title
                            val fragSpecialTopic = CCFragSpecialTopic()
                            fragSpecialTopic.resource = pamTopic?.id
                            fragSpecialTopic.type = "specialtopic-pam"
                            fragSpecialTopic.setAnalyticsScreen(ccHostActivity.getString(R.string.analytics_screen_pam_topic))
                            fragSpecialTopic.showViewAction = action
                            firebaseEvent(
                                "view_parent_advice",
                                "title" to pamTopic?.title,
                                "id" to pamTopic?.id
                            )
                            ccHostActivity.showFragment(
                                fragSpecialTopic,
                                ACTransactionConfig(ACBaseFragment.NavMode.PUSH)
                            )
                        }
                    }
                }
            }
        }

        return view
    }

    /**
     * Records the area on the encounter, then pushes a new body-area list of this class holding
     * that area's topics.
     */
    internal fun bodyAreaSelected(bodyArea: String?) {
        if (bodyArea != null) {
            // store bodyarea
            encounter?.selectBodyArea(bodyArea)
            val ccHost = ccHost
            var list: List<CCRowData>? = null
            if (ccHost != null) {
                // query content provider for topic list
                if (ccHost.scContentProvider != null) {
                    // Filtered by whether the encounter's age group is CHILD and by its gender
                    // code, which is "Any" when there is no encounter.
                    list = ccHost.scContentProvider!!
                        .getBodyAreaTopicList(
                            bodyArea,
                            encounter?.ageGroup == SCEEncounter.AgeGroup.CHILD,
                            encounter?.getGenderCodeString() ?: "Any"
                        )
                }
                val fragTopicList = CCFragTopicList()
                fragTopicList.type = CCFragTopicList.TYPE_BODY_AREA_LIST
                // If the provider is missing or returns null, the new list still opens with empty
                // rows and the body area as its title.
                if (list != null) {
                    fragTopicList.setTopicList(list)
                }
                fragTopicList.title = bodyArea
                ccHost.showFragment(fragTopicList, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
        } else {
            Log.e(TAG, "bodyAreaSelected($bodyArea) : " + "bodyArea was null")
        }
    }

    /**
     * Logs the choice, then looks the title's id up, with "0" when it has none, and pushes a
     * problem screen for a regular topic or a special-topic screen otherwise.
     */
    internal fun topicSelected(scTitle: SCTitle) {
        val ageGroupLabel = encounter?.ageGroupLabel
        firebaseEvent(
            "select_care_guide",
            "age_group" to ageGroupLabel,
            "title" to scTitle.title,
            "id" to scTitle.id
        )

        val ccHost = ccHost

        if (ccHost != null) {
            if (!scTitle.isSpecialtopic) {
                var t: SCTopic? = null
                // query content provider

                if (ccHost.scContentProvider != null) {
                    t = ccHost.scContentProvider!!.getTopic(scTitle.id ?: "0")
                }
                val fragProblem = CCFragProblem()
                if (t != null) {
                    fragProblem.setSCTopic(t)
                }
                // Pushed even when no topic was found, just without setSCTopic.
                ccHost.showFragment(fragProblem, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            } else {
                val st = ccHost.scContentProvider?.getSpecialTopic(scTitle.id ?: "0")
                // Marked as viewed before navigating; a missing special topic gives a stub with
                // empty id and title.
                encounter?.topicViewed(SCETopicStub(st?.id ?: "", st?.title ?: "", "specialtopic"))
                val action = ACShowViewAction(ccHost as ACHostActivity)
                action.template = "specialtopic"
                action.title = st?.title
                val fragSpecialTopic = CCFragSpecialTopic()
                fragSpecialTopic.resource = st?.id
                // The "-st" type and the special-topic analytics screen set this apart from the
                // PAM path in the click handler.
                fragSpecialTopic.type = "specialtopic-st"
                fragSpecialTopic.rightNavShowRules(false, false)
                fragSpecialTopic.setAnalyticsScreen(ccHost.getString(R.string.analytics_screen_special_topic))
                fragSpecialTopic.showViewAction = action
                ccHost.showFragment(fragSpecialTopic, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
        }
    }

    /**
     * Replaces only the field, so an adapter that already exists keeps the old rows.
     */
    fun setTopicList(rows: List<CCRowData>) {
        this.rows = rows
    }

}
