/*
 * Turns a view name carried by a show-view action into a fragment, building the fragment's model
 * from the host's content provider where a branch needs one. View names this class does not handle
 * go to the base factory. The string overload wraps the name in a new action and delegates to the
 * action overload, so both entry points share one dispatch. Webview fragments are cached per
 * template name and reused across calls, while the other branches here build a new fragment on
 * each call. Every non-null result gets the action stored on it before it is returned.
 */
package com.velvetro.ccframework

import android.util.Log
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACViewFactory
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataApp
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewModel
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.ccapi.model.view.CCAPIMustacheTemplate
import com.velvetro.ccframework.ccapi.model.view.CCAPISelectableContactViewModel
import com.velvetro.ccframework.fragment.CCFragContact
import com.velvetro.ccframework.fragment.CCFragFeedback
import com.velvetro.ccframework.fragment.CCFragMedsRoot
import com.velvetro.ccframework.fragment.CCFragProfileList
import com.velvetro.ccframework.fragment.CCFragSettings
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragButtonMenu
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragListMenu
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.fragment.mustache.CCMustacheFragment
import com.velvetro.ccframework.fragment.symptomchecker.CCFragFirstAid
import com.velvetro.ccframework.fragment.symptomchecker.CCFragPAM
import com.velvetro.ccframework.fragment.symptomchecker.CCFragProfileSelect
import com.velvetro.ccframework.fragment.symptomchecker.CCFragSymptomBrowser
import com.velvetro.ccframework.mustache.CCMustacheObj
import com.velvetro.cfframework.view.CFContactFragment
import com.velvetro.cfframework.view.CFContactResultsFragment
import com.velvetro.cfframework.view.CFContactSearchFragment
import com.velvetro.cfframework.view.CFFacilityFragment
import com.velvetro.cfframework.view.CFFacilityResultsFragment
import com.velvetro.cfframework.view.CFFacilitySearchFragment
import com.velvetro.cfframework.view.CFFavoritesFragment
import com.velvetro.cfframework.view.CFMustacheFragment

open class CCViewFactory(val ccHost: CCHostActivity) : ACViewFactory(ccHost) {
    /**
     * Cache of mustache fragments keyed by template name, filled only by the CCWebview branch; a
     * template requested twice yields the same fragment instance.
     */
    private val ccmslist: MutableMap<String, CCMustacheFragment> = LinkedHashMap<String, CCMustacheFragment>()
    private var ccf: CCFragSymptomBrowser? = null
    /**
     * Only the view name is set on the new action, so branches that read resource, template or
     * title see whatever a fresh action holds.
     */
    override fun getView(viewName: String): ACBaseFragment? {
        val action = ACShowViewAction(ccHost)
        action.view = viewName
        return getView(action)
    }

    override fun getView(action: ACShowViewAction): ACBaseFragment? {
        var fragment: ACBaseFragment? = null
        var viewName = action.view
        // The empty string matches no branch, so the request falls through to super.getView, but
        // action.view itself stays null there.
        if (viewName == null) {
            Log.e(TAG, "getView(): viewName was null!")
            viewName = ""
        }
        var contactViewModel: CCAPIContactViewModel? = null
        var menuTemplate: CCAPIMustacheTemplate? = null
        var menu: CCAPIMenu? = null
        when (viewName) {
            "CCContact", "CCSelectableContact" -> {
                // The fragment is returned even when contact or template is missing or no model is
                // found; in that case setModel is never called.
                val fragContact = CCFragContact()
                val contact = action.resource
                val template = action.template
                if (contact != null && template != null) {
                    contactViewModel = ccHost.apiContentProvider?.getApiContactViewModel(contact, template)
                    if (contactViewModel != null) {
                        // The selectable variant wraps the same model with the action's title,
                        // using an empty string when the title is null.
                        when (viewName) {
                            "CCContact" -> fragContact.setModel(contactViewModel)
                            "CCSelectableContact" -> fragContact.setModel(CCAPISelectableContactViewModel(contactViewModel, action.title ?: ""))
                        }
                    }
                }
                fragment = fragContact
            }
            "CCListMenu", "CCSelectableContactMenu" -> {
                val r = action.resource
                menu = ccHost.apiContentProvider?.getApiMenu(r)
                val fragListMenu = CCFragListMenu()
                fragListMenu.menu = menu
                fragListMenu.showViewAction = action
                fragment = fragListMenu
            }
            "CCButtonMenu", "CCImageButtonMenu" -> {
                // A null resource becomes an empty string before the menu lookup.
                var resource = action.resource ?: ""
                menu = ccHost.apiContentProvider?.getApiMenu(resource)
                val fragButtonMenu = CCFragButtonMenu()
                fragButtonMenu.menu = menu
                fragment = fragButtonMenu
            }
            "CCWebview" -> {
                val template = action.template
                // With a null template no fragment is built and getView returns null, without
                // falling back to the base factory.
                if (template != null) {
                    // The lookup runs even on a cache hit, but its result is only used when a new
                    // fragment is created.
                    menuTemplate = ccHost.apiContentProvider?.getApiMustacheTemplate(template)
                    if (ccmslist.containsKey(template)) {
                        fragment = ccmslist[template]
                    } else {
                        fragment = CCMustacheFragment()
                        if (menuTemplate != null) {
                            fragment.setCcapiMustacheTemplate(menuTemplate)
                        } else {
                            Log.e(TAG, "Template for $template not found in content!")
                        }
                        // The fragment is cached even when the template was not found, so later
                        // requests for that name reuse the fragment that has no template.
                        ccmslist[template] = fragment
                    }
                }
            }
            "CCSymptoms" -> {
                // The event is sent on every request for this view, before the fragment is built.
                ccHost.firebaseEvent("enter_symptoms")
                fragment = CCFragProfileSelect()
            }
            "CCParentAdvice" -> {
                ccHost.firebaseEvent("enter_parent_advice")
                fragment = CCFragPAM()
            }
            "CCFirstAid" -> fragment = CCFragFirstAid()
            "CCMedications" -> {
                ccHost.firebaseEvent("enter_meds")
                fragment = CCFragMedsRoot()
            }
            "CCHealthProfiles" -> fragment = CCFragProfileList()
            "CCFeedback" -> {
                fragment = CCFragFeedback()
                try {
                    // Reads cc/app.json through getFileJSON and passes its support_email to the
                    // fragment; if reading or parsing throws, the trace is printed and the
                    // fragment is still returned without the extra recipient.
                    val appContent = getFileJSON(ccHost, "cc", "app.json")
                    if (appContent != null) {
                        fragment.setExtraRecipient(CCAPIDataApp(appContent).support_email)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            "CCSettings" -> fragment = CCFragSettings()
            "CFFacility" -> {
                val fragCFFacility = CFFacilityFragment()
                fragCFFacility.showViewAction = action
                fragment = fragCFFacility
            }
            "CFFacilityResults" -> {
                val fragCFFacilityResults = CFFacilityResultsFragment()
                fragment = fragCFFacilityResults
                fragment.showViewAction = action
            }
            "CFFacilitySearch" -> fragment = CFFacilitySearchFragment()
            "CFContactSearch" -> {
                val fragContactSearch = CFContactSearchFragment()
                fragment = fragContactSearch
                fragment.showViewAction = action
            }
            "CFContactResults" -> {
                val fragCFContactResults = CFContactResultsFragment()
                fragment = fragCFContactResults
                fragment.showViewAction = action
            }
            "CFContact" -> {
                val fragmentCFContact = CFContactFragment()
                fragment = fragmentCFContact
                fragment.showViewAction = action
            }
            "CFMustache" -> {
                val fragCFMustache = CFMustacheFragment()
                fragment = fragCFMustache
                fragment.showViewAction = action
            }
            "CFFavorites" -> {
                val fragmentCFFavorites = CFFavoritesFragment()
                fragment = fragmentCFFavorites
                fragment.showViewAction = action
            }
            "CCFragSpecialTopic" -> {
                val ccFragSpecialTopic = CCFragSpecialTopic()
                // The fragment's type takes the caller's template before it is overwritten;
                // reversing these two lines would give every special topic the type
                // "specialtopic".
                ccFragSpecialTopic.resource = action.resource
                ccFragSpecialTopic.type = action.template
                // This changes the caller's action object, and the same object is stored on the
                // fragment below, so later readers see "specialtopic".
                action.template = "specialtopic"
                fragment = ccFragSpecialTopic
            }
            else -> fragment = super.getView(action)
        }
        if (fragment != null) {
            // Applies to every branch, including results from the base factory, so the fragment
            // can always read the action it was built from.
            fragment.showViewAction = action
        }
        return fragment
    }

    override fun getACMustacheObject(templateName: String): Any? {
        // A new CCMustacheObj is built on each call; templateName is not used.
        return CCMustacheObj(ccHost)
    }

    companion object {
        private const val TAG = "CCViewFactory"
    }
}
