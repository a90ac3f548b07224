/*
 * Lists the symptoms of the topic last viewed in the encounter. On a tap it stores the chosen
 * symptom in the encounter and pushes a symptom summary screen. onCreateView sets the encounter to
 * step 2, loads the topic from the host's content provider and flattens it through
 * getSymptomsFromTopic. The result is bound to a CCSymptomAdapter. A JSON config file decides
 * whether the adapter gets headers, and onStart logs the screen view.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.sc.CCSymptomAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView

class CCFragWhatToDo : CCBaseFragment() {

    internal var mTopic: SCTopic? = null
    internal var encounter: SCEEncounter? = null
    internal var adapter: CCSymptomAdapter? = null
    /**
     * Refilled on each onCreateView and cleared first, so a recreated view doesn't append a second
     * copy of the symptoms.
     */
    private val mSymptoms = mutableListOf<SCESymptom>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        super.onCreateView(inflater, container, savedState)
        val view = inflater.inflate(R.layout.ac_frag_what_to_do, container, false)
        val listView = view.findViewById<ExpandableHeightListView>(R.id.list_symptoms)

        val ccHostActivity = this.ccHost
        if (ccHostActivity != null) {
            encounter = ccHostActivity.encounter
            encounter?.stepCurrentlyOn = 2
            val cp = ccHostActivity.scContentProvider
            // With no encounter or no viewed topic the lookup uses id "0"; if nothing is found the
            // title is empty and no symptoms are added.
            val stub = encounter?.lastSCETopicViewed?.id ?: "0"
            mTopic = cp?.getTopic(stub)

            title = mTopic?.title ?: ""

            mSymptoms.clear()
            mTopic?.let {
                mSymptoms.addAll(getSymptomsFromTopic(it))
            }

            var includeHeaders = false
            // A missing file, missing key or any other exception leaves includeHeaders false, with
            // only a warning logged.
            try {
                val config = getFileJSON(ccHostActivity as Context, BART_MODE_DIR, BART_MODE_FILE)
                if (config != null) {
                    includeHeaders = config.getBoolean(INCLUDE_HEADERS)
                }
            } catch (e: Exception) {
                Log.w(TAG, "could not load $BART_MODE_DIR/$BART_MODE_FILE using false")
            }

            adapter = CCSymptomAdapter(inflater, ccHostActivity as ACHostActivity)
            if (adapter != null) {
                adapter?.setSymptoms(mSymptoms, includeHeaders)
            }
            listView.adapter = adapter
            listView.isExpanded = true

            listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // pull object from row and set as selected symptom in encounter
                    val symptom = adapter?.getRowData(position)?.`object` as? SCESymptom
                    if (symptom != null) {
                        // The selection is stored on the encounter before the summary screen is
                        // pushed, and the event is logged after it.
                        encounter?.selectSymptom(symptom)
                        // change frag
                        val fragSymptomSummary = CCFragSymptomSummary()
                        ccHostActivity.showFragment(fragSymptomSummary, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))

                        firebaseEvent("select_symptom", "symptom" to symptom.text, "recommended_action" to symptom.disposition, "care_guide" to mTopic?.title, "age_group" to encounter?.ageGroupLabel)
                    }
                }
            }
        }

        return view
    }

    /**
     * Flattens each disposition's questions into one list in the topic's order, and each symptom
     * carries its disposition's level and text. For example, two dispositions with 3 and 1
     * questions give 4 symptoms, and the first three share the first disposition's level. A null
     * question text is replaced by an empty string, and seq is copied but not used for sorting.
     */
    fun getSymptomsFromTopic(topic: SCTopic): List<SCESymptom> {
        val symptoms = mutableListOf<SCESymptom>()
        topic.dispositions.forEach { disposition ->
            val level = disposition.level
            val topicTitle = topic.title
            val topicId = topic.id
            val dispositionText = disposition.text
            disposition.questions.forEach { q ->
                val symptom = SCESymptom()
                symptom.level = level
                symptom.topic_title = topicTitle
                symptom.topic_id = topicId
                symptom.disposition = dispositionText
                symptom.id = q.id
                symptom.text = q.text ?: ""
                symptom.first_aid_title = q.firstaidtitle
                symptom.first_aid_id = q.firstaidid
                symptom.sequence = q.seq
                symptom.urgent_care = q.isUrgentCare
                symptom.telemedicine = q.telemedicine
                symptoms.add(symptom)
            }
        }
        return symptoms
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so returning to this screen logs the view again.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_what_to_do))

    }

    companion object {
        const val TAG = "ACWhatToDoFrag"
        /**
         * Together with BART_MODE_FILE, this names the config file whose INCLUDE_HEADERS boolean
         * onCreateView reads.
         */
        const val BART_MODE_DIR = "config"
        const val BART_MODE_FILE = "bart_mode.json"
        const val INCLUDE_HEADERS = "include_headers_in_when_to_call"
    }

}
