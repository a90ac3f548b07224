/*
 * Builds the "is this your problem?" screen for one symptom topic. The topic is given through
 * setSCTopic before the view is created. onCreateView records the topic as viewed on the host's
 * encounter, fills a list of definition lines and a horizontal row of images looked up through the
 * host's content provider, and then wires four bottom buttons. Every button logs an analytics
 * event and pushes another fragment, or the No button shows a toast when the topic has no
 * alternate topics. onStart reports the screen view on each start.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment.NavMode
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.sc.CCImageAdapter
import com.velvetro.ccframework.adapter.sc.CCIsThisAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragCareAdvice
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCImage
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETopicStub
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

class CCFragProblem : CCBaseFragment() {
    
    private var msgTop: TextView? = null
    private var defList: ExpandableHeightListView? = null
    private var btnYes: LinearLayout? = null
    private var btnNo: LinearLayout? = null
    private var btnSkip: RelativeLayout? = null
    private var btnCauses: RelativeLayout? = null
    private var adapter: CCIsThisAdapter? = null
    private var btnYesIcon: TextView? = null
    private var btnNoIcon: TextView? = null
    private var btnSkipIcon: TextView? = null
    private var btnCausesIcon: TextView? = null
    private var btnSkipDisclosure: TextView? = null
    private var btnCausesDisclosure: TextView? = null
    /**
     * Set only by setSCTopic. onCreateView returns null when this is still null.
     */
    private var mTopic: SCTopic? = null
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: RecyclerView.Adapter<*>? = null
    private var mLayoutManager: RecyclerView.LayoutManager? = null
    /**
     * Kept across view recreations and handed to CCImageAdapter, so it is cleared and refilled in
     * onCreateView rather than replaced.
     */
    private val mDataset = mutableListOf<SCImage>()
    /**
     * Taken from the host in onCreateView. The click listeners read its age group label later,
     * when they fire.
     */
    private var encounter: SCEEncounter? = null
    private var imageGroup: LinearLayout? = null
    /**
     * Returns null if no topic was set. If ccHost is null, it returns the inflated layout with no
     * views bound and no listeners attached. Otherwise it binds every view before returning the
     * root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.ac_frag_problem, container, false)
        if (mTopic != null) {
            // Navigational View Items
            ccHost?.let { host ->
                encounter = host.encounter
                if (encounter != null) {
                    // Records the topic as a "symptom" stub. A missing id or title becomes an
                    // empty string instead of skipping the record.
                    encounter?.topicViewed(SCETopicStub(mTopic?.id ?: "", mTopic?.title ?: "", "symptom"))
                }
                title = mTopic?.title ?: ""
                val definition = mTopic?.definition
                // A topic with no definition, or no details, gets an empty list, so the adapter is
                // still created and the list shows no rows.
                var defList: MutableList<String> = definition?.details ?: mutableListOf()
                adapter = CCIsThisAdapter(inflater, defList)
                // The local defList above holds the definition strings, while this.defList is the
                // list view field, so the explicit this. is what assigns the field.
                this.defList = rootView.findViewById(R.id.lst_isthis)
                msgTop = rootView.findViewById(R.id.msg_top)
                btnYesIcon = rootView.findViewById(R.id.btn_yes_icon)
                btnNoIcon = rootView.findViewById(R.id.btn_no_icon)
                btnSkipIcon = rootView.findViewById(R.id.btn_skip_icon)
                btnCausesIcon = rootView.findViewById(R.id.btn_causes_icon)
                btnSkipDisclosure = rootView.findViewById(R.id.btn_skip_disclosure)
                btnCausesDisclosure = rootView.findViewById(R.id.btn_causes_disclosure)
                btnYes = rootView.findViewById(R.id.btn_yes)
                btnNo = rootView.findViewById(R.id.btn_no)
                btnSkip = rootView.findViewById(R.id.btn_skip)
                btnCauses = rootView.findViewById(R.id.btn_causes)
                imageGroup = rootView.findViewById(R.id.image_group)
                encounter?.let {
                    // The header message is built from the encounter, so without an encounter
                    // msg_top keeps whatever text the layout gives it.
                    msgTop?.text = host.getFlexibleString(R.array.with_context_is_this,it)
                }
                this.defList?.setAdapter(adapter)
                this.defList?.isExpanded = true
                //SCImages
                mDataset.clear()
                if(mTopic?.images != null) {
                    for (i in mTopic?.images!!.indices) {
                        // Each image reference is resolved to a full SCImage through the content
                        // provider. References it can't resolve, or any at all when there is no
                        // provider, are dropped. For example, three references with one unknown id
                        // give two images.
                        val temp = host.scContentProvider?.getImage(mTopic?.images!![i]?.id ?: "0")
                        if (temp != null) {
                            mDataset.add(temp)
                        }
                    }
                }
                // With no resolved images the whole image group is hidden. The recycler view is
                // still set up below, with an empty list.
                if (mDataset.size == 0) {
                    imageGroup?.visibility = View.GONE
                }
                mRecyclerView = rootView.findViewById(R.id.recycler_view);
                // use a linear layout manager
                mLayoutManager = LinearLayoutManager(host, LinearLayoutManager.HORIZONTAL, false)
                mRecyclerView?.setLayoutManager(mLayoutManager)
                // The image adapter is attached only when a content provider exists. It shares
                // mDataset, which was just filled.
                host.scContentProvider?.let { scContentProvider ->
                    mRecyclerView?.setAdapter(CCImageAdapter(mDataset, scContentProvider, object : CCImageAdapter.OnItemClickListener {
                        override fun onItemClick(mImage: SCImage) {
                            /* logging a view image click */firebaseEvent("view_image", *arrayOf("image_title" to mImage.title, "image_id" to mImage.id, "care_guide" to mTopic?.title, "care_guide_id" to mTopic?.id, "age_group" to encounter?.ageGroupLabel))
                            // A tapped image opens as a "specialtopic" view titled with the image.
                            // The image id is the resource and "specialtopic-fa" is the type, so
                            // it shows in place of the topic's own causes page.
                            val action = ACShowViewAction(host)
                            action.template = "specialtopic"
                            action.title = mImage.title
                            var topic = CCFragSpecialTopic()
                            topic.resource = mImage.id
                            topic.type = "specialtopic-fa"
                            topic.setAnalyticsScreen(host.getString(R.string.analytics_screen_image_topic))
                            topic.showViewAction = action
                            host.showFragment(topic, ACTransactionConfig(NavMode.PUSH))
                        }
                    }))
                }

                // Bottom Menu Buttons
                btnYesIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                btnNoIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                btnSkipIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                btnCausesIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                btnSkipDisclosure?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                btnCausesDisclosure?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                btnSkipDisclosure?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
                btnCausesDisclosure?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
                btnYesIcon?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-check-square")
                btnNoIcon?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-exclamation-triangle")
                btnSkipIcon?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-home")
                btnCausesIcon?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-info-circle")
                btnYes?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        /* logging a view what to do click */firebaseEvent("view_what_to_do", *arrayOf("age_group" to encounter?.ageGroupLabel, "title" to mTopic?.title, "id" to mTopic?.id))
                        // The What To Do screen is pushed without the topic or encounter being
                        // passed to it here.
                        val ccfwtd = CCFragWhatToDo()
                        host.showFragment(ccfwtd, ACTransactionConfig(NavMode.PUSH))
                    }
                })
                btnSkip?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        /* logging a view care advice click */firebaseEvent("view_care_advice", *arrayOf("age_group" to encounter?.ageGroupLabel, "title" to mTopic?.title, "id" to mTopic?.id))
                        val action = ACShowViewAction(host)
                        action.template = "careadvice"
                        // The care advice title combines a context string with the topic title,
                        // falling back to an empty title.
                        action.title = host.getFlexibleString(R.string.with_context_care_advice_for, mTopic?.title ?: "")
                        val advice = CCFragCareAdvice()
                        advice.showViewAction = action
                        host.showFragment(advice, ACTransactionConfig(NavMode.PUSH))
                    }
                })
                btnCauses?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        /* log a causes and more click */firebaseEvent("view_care_guide_causes", *arrayOf("age_group" to encounter?.ageGroupLabel, "title" to mTopic?.title, "id" to mTopic?.id))
                        val action = ACShowViewAction(host)
                        action.template = "specialtopic"
                        action.title = mTopic?.title
                        // Unlike the image handler, this uses the topic's own id and the
                        // "specialtopic-c" type, which opens the causes and more-info page for
                        // this topic.
                        val topic = CCFragSpecialTopic()
                        topic.resource = mTopic?.id
                        topic.type = "specialtopic-c"
                        topic.setAnalyticsScreen(host.getString(R.string.analytics_screen_causes_and_more_info))
                        topic.showViewAction = action
                        host.showFragment(topic, ACTransactionConfig(NavMode.PUSH))
                    }
                })
                // The No button's behaviour is chosen once, when the view is built: a null or
                // empty list of alternate topics gives a toast, and anything else opens the
                // related care guides.
                if (mTopic?.altTopic?.altTopics == null || mTopic?.altTopic?.altTopics?.isEmpty()!!) {
                    btnNo?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Toast.makeText(host, host.getString(R.string.toast_no_related_symptoms_found), Toast.LENGTH_LONG).show()
                        }
                    })
                } else {
                    btnNo?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            /* view related care guides click */firebaseEvent("view_related_care_guides", *arrayOf("age_group" to encounter?.ageGroupLabel, "title" to mTopic?.title, "id" to mTopic?.id))
                            val careguides = CCFragRelatedCareguides()
                            // The related care guides screen gets the same SCTopic object and
                            // reads its alternate topics from it.
                            careguides.mTopic = mTopic
                            host.showFragment(careguides, ACTransactionConfig(NavMode.PUSH))
                        }
                    })
                }
            }
        } else {
            Log.e(TAG, "onCreateView() : mTopic was null")
            return null
        }
        return rootView
    }

    /**
     * Must be called before the fragment's view is created, since onCreateView reads the topic
     * only at that point.
     */
    fun setSCTopic(mTopic: SCTopic) {
        this.mTopic = mTopic
    }

    companion object {
        private const val TAG = "ACProblemFrag"
    }

    /**
     * Logs the problem screen view every time the fragment starts, including returns from pushed
     * screens. With no host the screen name passed is null.
     */
    override fun onStart() {
        super.onStart()
        val host = ccHost
        firebaseScreenView(host?.getString(R.string.analytics_screen_problem))
    }
}
