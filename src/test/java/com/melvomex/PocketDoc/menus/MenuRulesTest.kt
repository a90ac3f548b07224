/*
 * Robolectric checks on the menu machinery: how CCAPIElement values become an action's JSON, which
 * action class each type string yields, which fragment the host's view factory builds for each
 * view name, how a contact template is filled from a contact, and how the selected contact is kept
 * in prefs. The @Before step commits Disclaimer true and FirstLaunch false, then starts the host.
 * Each test uses that host as the context for actions and as the source of the view factory and
 * the content provider.
 */
package com.melvomex.PocketDoc.menus

import com.melvomex.PocketDoc.HostActivity
import com.melvomex.PocketDoc.TestHost
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACAppLinkAction
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.acframework.data.action.ACSendSMSAction
import com.velvetro.acframework.data.action.ACShareApplicationAction
import com.velvetro.acframework.data.action.ACShowAlertAction
import com.velvetro.acframework.data.action.ACShowMapAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACHeroListFragment
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.acframework.fragment.ACNotificationSettingsFragment
import com.velvetro.acframework.fragment.ACNotificationViewFragment
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.action.CCCall911Action
import com.velvetro.ccframework.action.CCCallDentistAction
import com.velvetro.ccframework.action.CCCallDoctorAction
import com.velvetro.ccframework.action.CCCallPoisonControlAction
import com.velvetro.ccframework.action.CCNothingAction
import com.velvetro.ccframework.action.CCShareAction
import com.velvetro.ccframework.action.CCShowAlertAction
import com.velvetro.ccframework.action.CCShowCareAdviceAction
import com.velvetro.ccframework.action.CCShowFirstAidAction
import com.velvetro.ccframework.action.CCShowMapAction
import com.velvetro.ccframework.action.CCShowSelectedContactAction
import com.velvetro.ccframework.action.CCSubscribetToTopic
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewModel
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewTemplate
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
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
import com.velvetro.ccframework.util.CCPrefsHelper
import com.velvetro.ccframework.util.SelectedContact
import com.velvetro.cfframework.view.CFContactFragment
import com.velvetro.cfframework.view.CFContactResultsFragment
import com.velvetro.cfframework.view.CFContactSearchFragment
import com.velvetro.cfframework.view.CFFacilityFragment
import com.velvetro.cfframework.view.CFFacilityResultsFragment
import com.velvetro.cfframework.view.CFFacilitySearchFragment
import com.velvetro.cfframework.view.CFFavoritesFragment
import com.velvetro.cfframework.view.CFMustacheFragment
import com.google.gson.Gson
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.afollestad.materialdialogs.actions.getActionButton
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules the menus rest on: an element's action JSON, action types, view names and the chosen contact. */
@RunWith(RobolectricTestRunner::class)
class MenuRulesTest {

    /**
     * Started afresh by start before each test.
     */
    private lateinit var host: HostActivity

    @Before
    fun start() {
        TestHost.prefs().edit().putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()
        host = TestHost.start()
    }

    /**
     * Builds an element through fromJSON, which throws JSONException on input it rejects; the
     * first test's last check relies on that.
     */
    private fun element(json: String) = CCAPIElement().apply { fromJSON(JSONObject(json)) }

    @Test
    fun elementValuesBecomeTheActionJson() {
        // Two values share the name phone, one value is a bool, and one has no name.
        val el = element("""{"type":"dial","title":"Nurse","values":[
            {"name":"phone","type":"string","value":"111"},{"name":"phone","type":"int","value":"222"},
            {"name":"flag","type":"bool","value":"true"},{"type":"string","value":"x"}]}""")
        // makeCCAction builds a CCAction whose jso holds the element's type, title and kept
        // values.
        val jso = el.makeCCAction(host).jso!!
        assertEquals("dial", jso.getString("type"))
        assertEquals("Nurse", jso.getString("title"))
        assertEquals("222", jso.getString("phone")) // a later value of the same name wins; int kept as a string
        assertFalse(jso.has("flag")) // only string and int values are kept
        assertEquals("x", jso.getString("")) // a nameless value goes under the empty key
        // The dial subclass reads its phone from that same JSON.
        assertEquals("222", (el.makeCCAction(host).subclassAction as ACDialAction).phone)

        // Gson (the menus) and fromJSON (the alerts) read an element alike.
        val fromGson = Gson().fromJson("""{"type":"openURL","title":"Web","values":[{"name":"url","type":"string","value":"https://a.example/"}]}""", CCAPIElement::class.java)
        // The Gson-built element never went through fromJSON, yet it still yields its openURL
        // action.
        assertEquals("https://a.example/", (fromGson.makeCCAction(host).subclassAction as ACOpenURLAction).url)
        // The element lacks values, so fromJSON must throw; reaching the throw below means the
        // element loaded.
        try {
            element("""{"type":"dial","title":"No values"}""")
            throw AssertionError("an element without values must not load")
        } catch (e: JSONException) {
        }
    }

    @Test
    fun actionTypesMapToTheirActions() {
        // Maps each type string to its expected action class; the CC types come from ccframework
        // and the rest from acframework.
        val types = mapOf(
            "call911" to CCCall911Action::class, "callPoisonControl" to CCCallPoisonControlAction::class,
            "callDoctor" to CCCallDoctorAction::class, "callDentist" to CCCallDentistAction::class,
            "ccShowAlert" to CCShowAlertAction::class, "ccShowMap" to CCShowMapAction::class,
            "showSelContact" to CCShowSelectedContactAction::class, "nothing" to CCNothingAction::class,
            "ccSubscribeToTopic" to CCSubscribetToTopic::class, "share" to CCShareAction::class,
            "showFirstAid" to CCShowFirstAidAction::class, "showCareAdvice" to CCShowCareAdviceAction::class,
            "showView" to ACShowViewAction::class, "sendEmail" to ACSendEmailAction::class,
            "shareApplication" to ACShareApplicationAction::class, "dial" to ACDialAction::class,
            "showMap" to ACShowMapAction::class, "appLink" to ACAppLinkAction::class,
            "openURL" to ACOpenURLAction::class, "sendSMS" to ACSendSMSAction::class, "acShowAlert" to ACShowAlertAction::class)
        // Each action gets its type both in the constructor and in the JSON, and the type is the
        // assertion message, so a failure names it.
        types.forEach { (type, cls) ->
            assertEquals(type, cls, CCAction(host, type).apply { fromJSON(JSONObject().put("type", type)) }.subclassAction::class)
        }
        assertTrue(CCAction(host).subclassAction is CCNothingAction) // no type at all
        val unknown = CCAction(host, "teleport")
        assertSame(unknown, unknown.subclassAction) // an unknown type stays the base action, which does nothing
        // execute on the base action returns false.
        assertFalse(unknown.execute())

        // Each action is filled from the same JSON, nested values included.
        val view = CCAction(host).apply { fromJSON(JSONObject("""{"type":"showView","view":"CCListMenu","mode":"present","resource":"11","title":"T"}""")) }.subclassAction as ACShowViewAction
        // The showView fields are read from the flat JSON keys.
        assertEquals(listOf("CCListMenu", "present", "11", "T"), listOf(view.view, view.mode, view.resource, view.title))
        val alert = ACAction(host).apply { fromJSON(JSONObject("""{"type":"acShowAlert","title":"Hi","message":"There","cancel_button_title":"No",
            "buttons":[{"layout":{"title":"Call"},"action":{"type":"dial","phone":"5550100"}}]}""")) }.subclassAction as ACShowAlertAction
        // The title, message and cancel label land in the action's alert.
        assertEquals(listOf("Hi", "There", "No"), listOf(alert.alert.title, alert.alert.message, alert.alert.cancel_button_title))
        // The single button is the dialog's positive action, and clicking it runs that button's
        // dial.
        alert.execute()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick() // runs the button's own action
        assertEquals("tel:5550100", shadowOf(host).nextStartedActivity.dataString)
        // Several buttons are listed, each running its own action.
        (ACAction(host).apply { fromJSON(JSONObject("""{"type":"acShowAlert","title":"Call whom?","buttons":[
            {"layout":{"title":"Office"},"action":{"type":"dial","phone":"5550100"}},{"layout":{"title":"Nurse"},"action":{"type":"dial","phone":"5550199"}}]}""")) }
            .subclassAction as ACShowAlertAction).execute()
        // With two buttons, the dialog lists them in a RecyclerView instead.
        val buttons = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        // Measuring and laying out the list creates its view holders, which
        // findViewHolderForAdapterPosition needs; position 1 is Nurse.
        buttons.measure(0, 0); buttons.layout(0, 0, 500, 500)
        buttons.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The Nurse button dials its own number.
        assertEquals("tel:5550199", shadowOf(host).nextStartedActivity.dataString)
        // shareMethods parse into methods, each with a layout and a nested action that resolves to
        // its subclass.
        val share = ACAction(host).apply { fromJSON(JSONObject("""{"type":"shareApplication","shareMethods":[{"layout":{"title":"Mail"},"action":{"type":"sendEmail"}}]}""")) }.subclassAction as ACShareApplicationAction
        assertTrue(share.getMethods()!!.single().action!!.subclassAction is ACSendEmailAction)
    }

    /**
     * Builds a showView action with the view name, template, resource and title that the factory
     * reads.
     */
    private fun show(view: String, template: String? = null, resource: String? = null, title: String? = null) =
        ACShowViewAction(host).also { it.view = view; it.template = template; it.resource = resource; it.title = title }

    @Test
    fun viewNamesMapToTheirScreens() {
        // A started host must have a viewFactory, or !! throws.
        val factory = host.viewFactory!!
        // Some names share a class: both contact names give CCFragContact, and each pair of menu
        // names gives one menu fragment.
        val screens = mapOf(
            "CCContact" to CCFragContact::class, "CCSelectableContact" to CCFragContact::class,
            "CCListMenu" to CCFragListMenu::class, "CCSelectableContactMenu" to CCFragListMenu::class,
            "CCButtonMenu" to CCFragButtonMenu::class, "CCImageButtonMenu" to CCFragButtonMenu::class,
            "CCSymptoms" to CCFragProfileSelect::class, "CCParentAdvice" to CCFragPAM::class, "CCFirstAid" to CCFragFirstAid::class,
            "CCMedications" to CCFragMedsRoot::class, "CCHealthProfiles" to CCFragProfileList::class,
            "CCFeedback" to CCFragFeedback::class, "CCSettings" to CCFragSettings::class,
            "CFFacility" to CFFacilityFragment::class, "CFFacilityResults" to CFFacilityResultsFragment::class,
            "CFFacilitySearch" to CFFacilitySearchFragment::class, "CFContactSearch" to CFContactSearchFragment::class,
            "CFContactResults" to CFContactResultsFragment::class, "CFContact" to CFContactFragment::class,
            "CFMustache" to CFMustacheFragment::class, "CFFavorites" to CFFavoritesFragment::class,
            "CCFragSpecialTopic" to CCFragSpecialTopic::class, "ACNotificationView" to ACNotificationViewFragment::class,
            "ACHeroList" to ACHeroListFragment::class, "ACNotificationSettings" to ACNotificationSettingsFragment::class)
        screens.forEach { (name, cls) ->
            val action = show(name)
            // Each name yields a fragment of its class, which holds the very action it was built
            // from.
            val fragment = factory.getView(action)!!
            assertEquals(name, cls, fragment::class)
            assertSame(name, action, fragment.showViewAction)
        }
        // An unknown name gives null.
        assertNull(factory.getView(show("CCNoSuchView")))

        // Pages: one fragment per template; a web view needs its template.
        assertTrue(factory.getView(show("CCWebview", "1")) is CCMustacheFragment)
        // CCWebview with template "1" gives a CCMustacheFragment, and asking twice with the same
        // template returns the same instance.
        assertSame(factory.getView(show("CCWebview", "1")), factory.getView(show("CCWebview", "1")))
        // Without a template there is no page.
        assertNull(factory.getView(show("CCWebview")))
        assertTrue(factory.getView(show("CCWebview", "no-such-template")) is CCMustacheFragment) // a page without its template
        // ACMustache keeps one instance per template: the same template returns the same object,
        // and a different template returns another.
        assertSame(factory.getView(show("ACMustache", "tips")), factory.getView(show("ACMustache", "tips")))
        assertNotSame(factory.getView(show("ACMustache", "tips")), factory.getView(show("ACMustache", "disclaimer")))
        assertNull(factory.getView(show("ACMustache")))

        // Contacts: a model only with both ids; the selectable one keeps the action's title as its label.
        assertNull((factory.getView(show("CCContact", resource = "4")) as CCFragContact).viewModel)
        // Without a template id, the contact screen has no view model; with template "2" and
        // resource "4", the model is built and titled from that contact.
        assertEquals("Springfield General Hospital", (factory.getView(show("CCContact", "2", "4")) as CCFragContact).viewModel?.title)
        // The selectable contact's model keeps the action title "Clinic" as its label.
        val selectable = (factory.getView(show("CCSelectableContact", "1", "1", "Clinic")) as CCFragContact).viewModel as CCAPISelectableContactViewModel
        assertEquals("Clinic", selectable.label)
    }

    @Test
    fun contactTemplateFillsOnlyWholeTokens() {
        // Contact "2" comes from the host's content provider.
        val contact = host.apiContentProvider!!.getApiContact("2")!!
        // ${'$'} puts a literal dollar sign in the raw string, so each placeholder reads $name.
        val template = Gson().fromJson("""{"iid":"9","title":"${'$'}title","subtitle":"Plain text","message":"${'$'}message",
            "fields":[{"title":"Phone","subtitle":"${'$'}office_phone","values":[]},{"title":"Where","subtitle":"${'$'}city, ${'$'}state","values":[]},
                      {"title":"Mobile","subtitle":"${'$'}mobile_phone","values":[]},{"title":"Note","values":[]}],
            "buttons":[{"title":"Call","type":"dial","values":[{"name":"phone","type":"string","value":"${'$'}office_phone"}]},
                       {"title":"Text","type":"sendSMS","values":[{"name":"recipient","type":"string","value":"${'$'}mobile_phone"}]}]}""",
            CCAPIContactViewTemplate::class.java)
        val model = CCAPIContactViewModel(contact, template)
        // The $title token is replaced by the contact's title, and plain text is kept as it is.
        assertEquals("Riverside Health Center", model.title)
        assertEquals("Plain text", model.subtitle)
        // $message yields no value here, so message is null.
        assertNull(model.message)
        assertEquals(listOf("Phone"), model.fields.map { it.title }) // "$a, $b", a missing field and no subtitle drop the row
        // The Text button is dropped because its $mobile_phone value is not filled, while Call
        // gets the office phone.
        assertEquals(listOf("Call"), model.buttons.map { it.title })
        assertEquals("5550100141", model.buttons[0].values[0].value)
        assertEquals("202.png", model.filename_img_thumbnail)

        // The same template serves another contact with that contact's values.
        val other = CCAPIContactViewModel(host.apiContentProvider!!.getApiContact("1")!!, template)
        // Contact "1" fills both buttons, so the same template yields Call and Text with that
        // contact's two numbers.
        assertEquals(listOf("5550100131", "5550100132"), other.buttons.map { it.values[0].value })
        // Its Phone row's subtitle is its own office number.
        assertEquals("5550100131", other.fields[0].subtitle)
    }

    @Test
    fun selectedContactPrefs() {
        val prefs = CCPrefsHelper(host)
        // With nothing stored, there is no selection.
        assertFalse(prefs.hasSelectedContact())
        // The defaults are "EMPTY" for both ids and "Clinic" for the label.
        prefs.getSelectedContact().let { assertEquals(listOf("EMPTY", "EMPTY", "Clinic"), listOf(it.contactId, it.templateId, it.label)) }

        prefs.setSelectedContact(SelectedContact("1", "1", "Clinic"))
        assertTrue(prefs.hasSelectedContact())
        // Matching compares the contact and template ids; the null label plays no part.
        assertTrue(prefs.isSelectedContact(SelectedContact("1", "1", null)))
        assertFalse(prefs.isSelectedContact(SelectedContact("1", "2", null)))
        assertFalse(prefs.isSelectedContact(SelectedContact("2", "1", null)))
        // validateSelectedContact keeps a selection whose contact and template both exist in the
        // provider.
        prefs.validateSelectedContact(host.apiContentProvider)
        assertTrue(prefs.hasSelectedContact()) // both files are there

        // Contact 99 is not in the content, so validation clears the selection, and the label
        // becomes "EMPTY" as well.
        prefs.setSelectedContact(SelectedContact("99", "1", "Clinic"))
        prefs.validateSelectedContact(host.apiContentProvider)
        assertFalse(prefs.hasSelectedContact()) // a contact the content no longer has is dropped
        assertEquals("EMPTY", prefs.getSelectedContact().label)

        // Writes only the contact id under "SelectedContact", while the template id stays cleared
        // from the step above.
        TestHost.prefs().edit().putString("SelectedContact", "1").commit()
        assertFalse(prefs.hasSelectedContact()) // a contact without its template is no selection
        // The "EMPTY" defaults never count as a selected contact.
        assertFalse(prefs.isSelectedContact(SelectedContact("EMPTY", "EMPTY", null)))
    }
}
