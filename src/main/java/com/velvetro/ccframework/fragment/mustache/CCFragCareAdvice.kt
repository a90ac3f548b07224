/*
 * Renders care advice for the current symptom-checker encounter through the mustache base
 * fragment, and intercepts links tapped in its web view. Attaching caches the host activity.
 * onCreateView then reads the encounter's first selected symptom and last viewed topic into
 * fields. Those fields feed the share email and the analytics events that handleHref raises later.
 * Links with the contentlink scheme share or return to root, dosage links resolve a dosage by name
 * and push a dosage-table fragment, and any other link is logged before the base class handles it.
 */
package com.velvetro.ccframework.fragment.mustache

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.mustache.CareAdviceObj
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom
import java.net.URLDecoder

class CCFragCareAdvice : ACMustacheFragment() {
    companion object {
        private const val TAG: String = "CCFragCareAdvice"
    }

    /**
     * Filled in onCreateView; stays null when the encounter has no selected symptom, and then the
     * share text uses the placeholder strings.
     */
    private var mSymptom: SCESymptom? = null
    /**
     * Null when there is no host or content provider, which makes getHtmlForShare return null.
     */
    private var mTopic: SCTopic? = null
    private var encounter: SCEEncounter? = null

    /**
     * Set only when the attaching host is a CCHostActivity; while null, the template object,
     * sharing, dosage navigation and analytics all do nothing.
     */
    private var host: CCHostActivity? = null

    /**
     * Both attach overloads do the same caching, so host is set whichever one the platform calls.
     */
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        if (acHost is CCHostActivity) {
            host = acHost as CCHostActivity
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (acHost is CCHostActivity) {
            host = acHost as CCHostActivity
        }
    }

    /**
     * Template data built from the host; null when no CCHostActivity is attached.
     */
    override fun getMustacheObject(): Any? {
        host?.let {
            return CareAdviceObj(it)
        }
        return null
    }

    /**
     * Returns null unless the topic has advice. Symptom text and disposition come from mSymptom,
     * else from the placeholder strings. The body lists the symptom, the recommendation, a store
     * link built from the host's package name, the advice email text and the footer.
     */
    private fun getHtmlForShare(): String? {
        var symptom: String? = host?.getString(R.string.stringbuilder_no_symptom)
        var recommendation: String? = host?.getString(R.string.stringbuilder_no_recommendation)
        mSymptom?.let {
            symptom = it.text
            recommendation = it.disposition
        }
        mTopic?.advice?.let {
            val adviceEmail: String? = it.adviceEmail
            val sb: StringBuilder = StringBuilder()
            sb.append("<b>").append(host?.getString(R.string.stringbuilder_symptom)).append(": </b> ").append(symptom)
                .append("<br/><br/>")
                .append("<b>")
                .append(host?.getString(R.string.stringbuilder_recommendation))
                .append(": </b> ").append(recommendation)
                .append("<br/><br/>")
                .append("<b>").append(host?.getString(R.string.stringbuilder_selected))
                .append(
                    " <a href=\"https://play.google.com/store/apps/details?id=" + host?.packageName
                            + "\"> " + host?.getString(R.string.app_long_name) + "</a> "
                ).append(host?.getString(R.string.stringbuilder_care_advice)).append(":</b>")
                .append("<br/>")
                .append(adviceEmail)
                .append("<br/><br/><br/><b>")
                .append(it.footer).append("</b>")
            return sb.toString()
        }
        return null
    }

    private fun getSubjectStringForShare(): String? {
        // Joins the app name, a space, the re string, ": " and the topic title.
        return StringBuilder().append(host?.getString(R.string.app_long_name)).append(" ")
            .append(host?.getString(R.string.stringbuilder_re)).append(": ")
            .append(mTopic?.title).toString()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // Encounter state is read once per view creation; later handleHref and share calls use
        // these cached fields.
        encounter = host?.encounter
        try {
            // An empty symptom list throws, and the exception is swallowed; mSymptom keeps its
            // previous value, which is null on first creation.
            mSymptom = encounter?.summary?.symptomsSelected?.get(0)
        } catch (e: IndexOutOfBoundsException) {
        }

        mTopic = host?.let {
            // With no last viewed topic, the lookup uses id "0".
            val id = encounter?.lastSCETopicViewed?.id ?: "0"
            it.scContentProvider?.getTopic(id)
        }

        return rootView
    }

    /**
     * Returns true when the link is handled here and false when it is recognised but cannot be
     * acted on. Only links outside both schemes reach the base handler.
     */
    override fun handleHref(view: WebView, actionUrl: String): Boolean {
        actionUrl.let {
            if (it.startsWith("contentlink")) {
                // skip the "contentlink://" prefix
                val action: String = it.substring(14)
                when {
                    action.equals("share", true) -> {
                        host?.firebaseEvent(
                            "share_care_advice",
                            Pair("age_group", encounter?.ageGroupLabel),
                            Pair("title", mTopic?.title),
                            Pair("id", mTopic?.id)
                        )

                        // Without a host, no email is sent and false is returned.
                        host?.let { host ->
                            val action: ACSendEmailAction = ACSendEmailAction(host)
                            action.subject = getSubjectStringForShare()
                            action.message = getHtmlForShare()
                            action.execute()
                            return true
                        }
                        return false
                    }
                    action.equals("menu", true) -> {
                        // Uses the base acHost rather than host, so this works even when the host
                        // is not a CCHostActivity.
                        acHost?.popToRoot()
                        return true
                    }
                    else -> {
                        return false
                    }
                }
            } else if (it.startsWith("dosage://")) {
                var dosageName: String = it.substring(it.indexOf("//") + 2)
                // Decodes only when a percent escape is present, turning that example into Cough
                // Syrup.
                if(dosageName.contains('%')) dosageName = URLDecoder.decode(dosageName, "UTF-8")
                // An unmatched name yields id 0, and the provider is then asked for dosage "0".
                val dosageId: Int = getDosageIdFromName(dosageName)
                val dosage = host?.scContentProvider?.getDosage(dosageId.toString())
                if (dosage != null) {
                    host?.firebaseEvent(
                        "view_dosage_table",
                        Pair("age_group", encounter?.ageGroupLabel),
                        Pair("title", dosage.title),
                        Pair("id", dosage.id),
                        Pair("from", mTopic?.title)
                    )
                    host?.let { host ->
                        val action: ACShowViewAction = ACShowViewAction(host)
                        // The pushed fragment learns which dosage to show through resource and
                        // type, set before it is shown.
                        action.template = "specialtopic"
                        action.title = dosage.shortTitle
                        val fragment: CCFragSpecialTopic = CCFragSpecialTopic()
                        fragment.resource = dosage.id
                        fragment.type = "specialtopic-d"
                        fragment.setAnalyticsScreen(host.getString(R.string.analytics_screen_dosage_table))
                        fragment.showViewAction = action
                        host.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                        return true
                    }
                }
                return false
            } else {
                // Other links are only logged here; handling is left to the base class below.
                host?.firebaseEvent("select_care_advice_link",
                    Pair("age_group", encounter?.ageGroupLabel),
                    Pair("title", mTopic?.title),
                    Pair("id", mTopic?.id),
                    Pair("url", actionUrl)
                )
            }
        }
        return super.handleHref(view, actionUrl)
    }

    /**
     * Returns 0 for a null or blank name, when no content provider is reachable, or when no dosage
     * matches. The age group picks the child or adult list; if reading it throws, the host's
     * isPeds flag is used instead. A dosage matches when its generic or brand name equals the name
     * ignoring case, and the first match's id string is parsed to Int.
     */
    private fun getDosageIdFromName(name: String?): Int {
        var resultId: Int = 0
        if (name?.isNotBlank() == true) {
            var isPeds: Boolean = false
            try {
                isPeds = encounter?.ageGroup == SCEEncounter.AgeGroup.CHILD
            } catch (e: Exception) {
                e.printStackTrace()
                isPeds = host?.isPeds ?: false
            }
            host?.scContentProvider?.let {
                val dosages = it.getDosages(isPeds)
                val match = dosages?.find { dosage -> dosage.nameGeneric?.equals(name, true) == true || dosage.nameBrand?.equals(name, true) == true }
                val dosageId:String = match?.id ?: "0"
                resultId = dosageId.toInt()
            }
        }
        return resultId
    }

    /**
     * Reports the care-advice screen to analytics each time the fragment starts.
     */
    override fun onStart() {
        super.onStart()
        host?.firebaseScreen(host?.getString(R.string.analytics_screen_care_advice))
    }
}
