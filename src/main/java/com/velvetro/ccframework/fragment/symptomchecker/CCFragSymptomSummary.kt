/*
 * Builds the summary screen shown after a symptom check and handles its follow-up actions.
 * onCreateView reads the current encounter from the host, looks up the last viewed topic and the
 * first selected symptom, and fills a grid of triage options built from API content. It wires a
 * click handler that logs an analytics event and then either dials a stored provider, opens a
 * saved contact, pushes a care-advice or first-aid fragment, or runs the option's own action. The
 * fields encounter, mTopic and symptom are set only inside onCreateView and are read later by the
 * click handlers and by the share helpers. The share helpers therefore give their full text only
 * after onCreateView has run with a non-null host.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCButtonMenuAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragCareAdvice
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCImage
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETriage
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

/**
 * Fragment for the symptom summary, with triage options, summary text, a share button and a
 * main-menu button.
 */
class CCFragSymptomSummary : CCBaseFragment() {
    companion object {
        const val TAG: String = "SymptomSummaryFrag"
    }

    /**
     * Taken from the host in onCreateView and read by the click handlers and by the analytics
     * calls.
     */
    private var encounter: SCEEncounter? = null
    /**
     * Topic found from the encounter's last viewed topic id. It supplies the care guide title and
     * the advice that getHtmlForShare uses.
     */
    private var mTopic: SCTopic? = null


    /*
        views
     */

    internal var listTriageOptions: ExpandableHeightGridView? = null

    private var txtCareguideName: TextView? = null
    private var txtSelectedSymptom: TextView? = null
    private var txtRecommendation: TextView? = null

    private var iconBtnShareSummary: TextView? = null
    private var iconBtnMainMenu: TextView? = null
    private var iconSelectedSymptom: TextView? = null
    private var iconBtnCheckSymptoms: TextView? = null
    private var iconBtnCreateProfile: TextView? = null

    private var btnShareSummary: LinearLayout? = null
    private var btnMainMenu: LinearLayout? = null


    /**
     * Built from the triage config in onCreateView. The grid's click handler reads items back from
     * this adapter by position.
     */
    internal var adapter: CCButtonMenuAdapter? = null
    /**
     * First selected symptom of the encounter. It supplies the summary text, the disposition, the
     * severity color and the first-aid image id.
     */
    private var symptom: SCESymptom? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflated with attachToRoot false, because the fragment framework attaches the returned
        // view itself.
        val result = inflater.inflate(R.layout.ac_frag_symptom_summary, container, false)

        // All lookups, listeners and texts are set only when ccHost is non-null. Without a host,
        // the bare inflated layout is returned with empty views and no click handling.
        ccHost?.let { host ->

            /*
                initialize vars
             */

            // main content views
            listTriageOptions = result.findViewById(R.id.list_triage_options)

            // summary info views
            txtCareguideName = result.findViewById(R.id.careguide_name_text)
            txtSelectedSymptom = result.findViewById(R.id.symptom_selected_text)
            txtRecommendation = result.findViewById(R.id.recommendation_text)

            // buttons
            btnShareSummary = result.findViewById(R.id.btn_share)
            btnMainMenu = result.findViewById(R.id.btn_main_menu)

            // icon views
            iconBtnShareSummary = result.findViewById(R.id.btn_share_icon)
            iconBtnMainMenu = result.findViewById(R.id.btn_main_menu_icon)
            iconSelectedSymptom = result.findViewById(R.id.symptom_selected_icon)


            /* setup */

            // set right nav
            host.setRightNavToSymptomSummary()

            // set fragment title
            title = host.getString(R.string.title_symptom_summary)

            // get current encounter
            encounter = host.encounter

            // Runs only when the host has an encounter. It sets the step field to 3 on every view
            // creation, including re-creations.
            encounter?.let { enc ->
                enc.stepCurrentlyOn = 3
            }

            // With no last viewed topic, or no id on it, the lookup falls back to the id string
            // "0". If the content provider is null, mTopic stays null.
            mTopic = host.scContentProvider?.getTopic(encounter?.lastSCETopicViewed?.id ?: "0")

            // Only the first selected symptom drives this screen. An empty list, a null summary or
            // a null list gives a null symptom.
            symptom = encounter?.summary?.symptomsSelected?.firstOrNull()


            /* triage options */
            val summaryOptions = host.apiContentProvider?.getApiTriageOptions()?.toMutableList()
            // The API options are wrapped in a triage object only when the provider returns a
            // list. Otherwise triageSummary is null, and that null carries through to
            // summaryConfig.
            val triageSummary = if (summaryOptions != null) { SCETriage(summaryOptions) } else { null }

            // The config is null when either the encounter or triageSummary is null, and the
            // adapter is then built with a null config.
            val summaryConfig = encounter?.let { enc -> triageSummary?.getTOElementsForEncounter(enc, host) }
            adapter = CCButtonMenuAdapter(summaryConfig, host)

            // Expanding the grid makes it size itself to show every item instead of scrolling on
            // its own.
            listTriageOptions?.isFocusable = false
            listTriageOptions?.isExpanded = true
            listTriageOptions?.adapter = adapter

            // Only items that cast to CCAPIElement react to a tap. The action type is compared
            // ignoring case, the analytics event is sent first, and the second chain of type
            // checks then picks what happens.
            listTriageOptions?.setOnItemClickListener { _, _, position, _ ->
                (adapter?.getItem(position) as? CCAPIElement)?.let { element ->
                    val to = element.makeCCAction(host).subclassAction


                    // The label depends on the action type. For example, callDoctor with an ADULT
                    // encounter uses the adult string, while any other age group, including null,
                    // uses the child string.
                    var eventLabel = ""
                    if (to.type?.equals("callDoctor", true) == true) {
                        eventLabel = if (encounter?.ageGroup == SCEEncounter.AgeGroup.ADULT) { host.getString(R.string.analytics_event_value_call_your_doctor) } else { host.getString(R.string.analytics_event_value_call_your_childs_doctor) }
                    } else if (to.type?.equals("callDentist", true) == true) {
                        eventLabel = if (encounter?.ageGroup == SCEEncounter.AgeGroup.ADULT) { host.getString(R.string.analytics_event_value_call_your_dentist) } else { host.getString(R.string.analytics_event_value_call_your_childs_dentist) }
                    } else {
                        // Joins the title, a separator and the subtitle with spaces. For example,
                        // title "Fever" and subtitle "Mild" give "Fever  :  Mild", and an empty
                        // subtitle drops the colon, giving "Fever  ".
                        eventLabel = "${element.title} ${if (element.subtitle != null && !element.subtitle!!.equals("", true)) {" : " } else {""}} ${element.subtitle}"
                    }

                    // Any of the parameter values may be null when the symptom, the topic or the
                    // encounter is missing.
                    firebaseEvent("select_triage_option", Pair("title", eventLabel), Pair("recommended_action", symptom?.disposition), Pair("care_guide", mTopic?.title), Pair("age_group", encounter?.ageGroupLabel))


                    if (to.type?.equals("callDoctor", true) == true) {

                        // The health profiles are loaded again from storage on every tap. If the
                        // stored id matches no profile, the tap does nothing beyond the analytics
                        // event already sent.
                        if (encounter?.healthProfileId != null) {
                            val sceHPList: SCEHealthProfileList? = SCEHealthProfileList()
                            sceHPList?.load(host)
                            val profile = sceHPList?.getHealthProfile(encounter?.healthProfileId)

                            if (profile != null) {
                                if (profile.getProvider(SCEProvider.ProviderType.PRIMARYCARE) == null) {
                                    Toast.makeText(host, host.getFlexibleString(R.array.with_context_no_doctor_stored, profile), Toast.LENGTH_LONG).show()
                                } else {
                                    val action = ACDialAction(host)
                                    // Dials the phone number of the profile's primary-care
                                    // provider.
                                    action.phone = profile.getProvider(SCEProvider.ProviderType.PRIMARYCARE)?.phone
                                    action.execute()
                                }
                            }

                        } else {
                            Toast.makeText(host,
                                    host.getString(R.string.toast_please_select_profile_doctor),
                                    Toast.LENGTH_LONG).show()
                        }

                    } else if (to.type?.equals("callDentist", true) == true) {

                        // Follows the same steps as the doctor branch, but uses the DENTIST
                        // provider and the dentist toast texts.
                        if (encounter?.healthProfileId != null) {

                            val sceHPList: SCEHealthProfileList? = SCEHealthProfileList()
                            sceHPList?.load(host)
                            val profile = sceHPList?.getHealthProfile(encounter?.healthProfileId)

                            if (profile != null) {
                                if (profile.getProvider(SCEProvider.ProviderType.DENTIST) == null) {
                                    Toast.makeText(host, host.getFlexibleString(R.array.with_context_no_dentist_stored, profile), Toast.LENGTH_LONG).show()
                                } else {
                                    val action = ACDialAction(host)
                                    action.phone = profile.getProvider(SCEProvider.ProviderType.DENTIST)?.phone
                                    action.execute()
                                }
                            }
                        } else {
                            Toast.makeText(host,
                                    host.getString(R.string.toast_please_select_profile_dentist),
                                    Toast.LENGTH_LONG).show()
                        }

                    } else if (to.type?.equals("showSelContact", true) == true) {

                        // The contact is read from preferences at tap time, so it reflects the
                        // latest selection rather than the state when the view was built.
                        val selectedContact = host.ccPrefsHelper?.getSelectedContact()

                        // "EMPTY" marks a contact value that was never stored
                        if (selectedContact?.contactId != "EMPTY" &&
                                selectedContact?.label != "EMPTY" &&
                                selectedContact?.templateId != "EMPTY") {
                            // Opens the CCSelectableContact view, passing the stored contact id,
                            // template and label as resource, template and title.
                            val action = ACShowViewAction(host)
                            action.view = "CCSelectableContact"
                            action.resource = selectedContact?.contactId
                            action.template = selectedContact?.templateId
                            action.title = selectedContact?.label
                            action.execute()
                        } else {
                            Toast.makeText(host, "Woops! Unable to show this right now", Toast.LENGTH_LONG).show()
                        }

                    } else if (to.type?.equals("showCareAdvice", true) == true) {
                        // This branch sends a view_care_advice event as well as the
                        // select_triage_option event logged above.
                        firebaseEvent("view_care_advice", Pair("age_group", encounter?.ageGroupLabel), Pair("title", mTopic?.title), Pair("id", mTopic?.id))

                        val action = ACShowViewAction(host)
                        action.template = "careadvice"
                        // With no topic, the title is built from an empty string instead of a null
                        // one.
                        action.title = host.getFlexibleString(R.string.with_context_care_advice_for, mTopic?.title ?: "")

                        // The action only carries the template and title. The fragment is pushed
                        // directly here rather than through action.execute().
                        val careAdviceFragment = CCFragCareAdvice()
                        careAdviceFragment.showViewAction = action

                        host.showFragment(careAdviceFragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                    } else if (to.type?.equals("showFirstAid", true) == true) {
                        val scProv = host.scContentProvider
                        var image: SCImage? = null
                        if (scProv != null) {
                            // The image is looked up by the symptom's first-aid id, falling back
                            // to "0". If the content provider is null, image stays null and the
                            // fragment gets a null resource and a null title.
                            image = scProv.getImage(symptom?.first_aid_id ?: "0")
                        }

                        val action = ACShowViewAction(host)
                        action.template = "specialtopic"
                        action.title = image?.title

                        val ftFrag = CCFragSpecialTopic()
                        ftFrag.resource = image?.id
                        ftFrag.type = "specialtopic-fa"
                        ftFrag.setAnalyticsScreen(host.getString(R.string.analytics_screen_first_aid_topic))
                        ftFrag.showViewAction = action

                        host.showFragment(ftFrag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                    } else {
                        // Any other type, such as a plain view or link action, is handled by the
                        // subclass action's own execute().
                        to.execute()
                    }

                }
            }


            /* summary section */

            // summary info views
            txtCareguideName?.text = encounter?.lastSCETopicViewed?.title
            // On API 24 and above, fromHtml needs a flags argument. Older releases use the
            // one-argument form, and a null symptom text becomes an empty string in both cases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txtSelectedSymptom?.text = Html.fromHtml(symptom?.text ?: "", Html.FROM_HTML_MODE_LEGACY)
            } else {
                txtSelectedSymptom?.text = Html.fromHtml(symptom?.text ?: "")
            }
            txtRecommendation?.text = symptom?.disposition



            // icons
            iconBtnShareSummary?.let {
                // The icon font is set together with the glyph name from the icon set, so the text
                // shows as the share icon.
                icon -> icon.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                icon.text = host.getIcon(ICONSET_FONTAWESOME, "fa-share")
            }

            iconBtnMainMenu?.let {
                icon -> icon.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                icon.text = host.getIcon(ICONSET_FONTAWESOME, "fa-th")
            }


            // LEVEL_MAYBE_SCARY shows the check icon in the warning color and LEVEL_NOT_SCARY in the
            // success color; any other value, including a null symptom, falls through to the danger
            // color. All three branches set the same typeface and glyph, so only the color differs.
            if (symptom?.scaryLevel == SCESymptom.LEVEL_MAYBE_SCARY) {
                iconSelectedSymptom?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                iconSelectedSymptom?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-check-circle")
                iconSelectedSymptom?.setTextColor(ContextCompat.getColor(host, R.color.warning))

            } else if (symptom?.scaryLevel == SCESymptom.LEVEL_NOT_SCARY) {
                iconSelectedSymptom?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                iconSelectedSymptom?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-check-circle")
                iconSelectedSymptom?.setTextColor(ContextCompat.getColor(host, R.color.success))
            }
            else {
                iconSelectedSymptom?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                iconSelectedSymptom?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-check-circle")
                iconSelectedSymptom?.setTextColor(ContextCompat.getColor(host, R.color.danger))
            }


            // buttons
            btnShareSummary?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The subject and message are built at tap time from the current fields.
                    // getHtmlForShare may return null, and that null is passed on as the message.
                    firebaseEvent("share_summary_and_advice", Pair("age_group", encounter?.ageGroupLabel), Pair("title", mTopic?.title), Pair("id", mTopic?.id))

                    val action = ACSendEmailAction(host)
                    action.subject = getSubjectStringForShare()
                    action.message = getHtmlForShare()
                    action.execute()
                }
            })

            btnMainMenu?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Clears the back stack down to the root screen instead of going back one
                    // step.
                    host.popToRoot()
                }
            })
        }

        return result
    }

    /*
        analytics methods
     */

    override fun onStart() {
        super.onStart()

        // Logs a screen view on every start, including a return from a pushed fragment. With no
        // host, a null screen name is passed.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_symptom_summary))
    }


    /*
        action methods
     */

    internal fun getSubjectStringForShare(): String {
        // Joins the app long name, the "re" string, a colon and the topic title. A null host or
        // topic puts the text "null" in that spot.
        return "${ccHost?.getString(R.string.app_long_name)} ${ccHost?.getString(R.string.stringbuilder_re)}: ${mTopic?.title}"
    }

    /**
     * Returns null when there is no topic or the topic has no advice. Otherwise it returns HTML
     * with the symptom text, the disposition, a store link built from the package name, the advice
     * email body and the advice footer in bold. The lambda always returns a string, so the null
     * check passes whenever advice exists. The same text is then built a second time for the
     * return value.
     */
    internal fun getHtmlForShare(): String? {
        if (mTopic?.advice?.let { advice ->
            val fromBase = advice.adviceEmail

            return@let "<b>${ccHost?.getString(R.string.stringbuilder_symptom)}: </b> ${symptom?.text}<br/><br/><b>" +
                    "${ccHost?.getString(R.string.stringbuilder_recommendation)}: </b> ${symptom?.disposition}<br/><br/><b>" +
                    "${ccHost?.getString(R.string.stringbuilder_selected)} <a href=\"https://play.google.com/store/apps/details?id=${ccHost?.packageName}\"> ${ccHost?.getString(R.string.app_long_name)}</a> ${ccHost?.getString(R.string.stringbuilder_care_advice)}:</b>" +
                    "<br/>$fromBase<br/><br/>" +
                    "<br/><b>${advice.footer}</b>"
        } != null) {
            return mTopic?.advice?.let { advice ->
                val fromBase = advice.adviceEmail

                return@let "<b>${ccHost?.getString(R.string.stringbuilder_symptom)}: </b> ${symptom?.text}<br/><br/><b>" +
                        "${ccHost?.getString(R.string.stringbuilder_recommendation)}: </b> ${symptom?.disposition}<br/><br/><b>" +
                        "${ccHost?.getString(R.string.stringbuilder_selected)} <a href=\"https://play.google.com/store/apps/details?id=${ccHost?.packageName}\"> ${ccHost?.getString(R.string.app_long_name)}</a> ${ccHost?.getString(R.string.stringbuilder_care_advice)}:</b>" +
                        "<br/>$fromBase<br/><br/>" +
                        "<br/><b>${advice.footer}</b>"
            }

        }

        // Reached only when mTopic or its advice is null.
        return null
    }

}
