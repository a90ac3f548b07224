/*
 * Robolectric tests that start the app's host activity past the disclaimer and drive its menus as
 * a user would, by clicking adapter items, views and dialog buttons. After each action they check
 * the fragment in content_frame, on-screen texts, started intents, toasts and stored preferences.
 * Each test calls start() first, which can write a navigation style into application.json and sets
 * the lateinit host that every other helper reads. After each click the tests run idle(), so
 * queued main-looper work such as fragment transactions has finished before top() is read. Started
 * intents are taken from the shadow activity's queue one at a time, so each launch is checked in
 * the order it happened.
 */
package com.melvomex.PocketDoc.menus

import android.Manifest
import android.content.Intent
import android.provider.ContactsContract
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.internal.list.PlainListDialogAdapter
import com.afollestad.materialdialogs.list.getListAdapter
import com.melvomex.PocketDoc.HostActivity
import com.melvomex.PocketDoc.TestHost
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACNotificaitonList
import com.velvetro.acframework.fragment.ACHeroListFragment
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.acframework.fragment.ACNotificationSettingsFragment
import com.velvetro.acframework.fragment.ACShareSheet
import com.velvetro.acframework.nav.ACDrawerFragment
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCButtonMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCImageButtonMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSelectableContactMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.DynamicMenuRow
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.fragment.CCFragContact
import com.velvetro.ccframework.fragment.CCFragFeedback
import com.velvetro.ccframework.fragment.CCFragProfileList
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragButtonMenu
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragListMenu
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.ccframework.fragment.mustache.CCMustacheFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The tile menu and the menus, contacts, actions and pages it opens, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class MenusTest {

    /**
     * Set only by start(); any helper used before start() throws because the property is still
     * uninitialized.
     */
    private lateinit var host: HostActivity

    @Before
    fun pastDisclaimer() {
        // Runs before each test. commit() writes the two flags synchronously, so they are stored
        // before start() launches the activity, and the tests expect the tile menu in front
        // straight away.
        TestHost.prefs().edit().putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()
    }

    /**
     * With no style nothing is written here, and the start uses whatever config is already in
     * filesDir; the drawer and tabs tests pass "drawer" and "tabs".
     */
    private fun start(style: String? = null): HostActivity {
        // The config directory is created first because writeText fails when the parent folder is
        // missing. The JSON is written before TestHost.start(), so the new activity reads the
        // chosen navigationStyle.
        if (style != null) File(TestHost.context.filesDir, "config").apply { mkdirs() }.resolve("application.json")
            .writeText("""{"navigationStyle":"$style","navigationResource":"nav.json","icon_fonts":["fontawesome","ionicons","ac-medical-font"]}""")
        host = TestHost.start()
        return host
    }

    /**
     * Runs every task queued on the main looper, so clicks that post fragment transactions or
     * dialogs take effect before the next assertion.
     */
    private fun idle() = ShadowLooper.idleMainLooper()
    /**
     * The fragment now in content_frame, or null when there is none; every screen check goes
     * through it.
     */
    private fun top(): Fragment? = host.supportFragmentManager.findFragmentById(R.id.content_frame)
    /**
     * Fails with a NullPointerException when no fragment is in front and with
     * IllegalStateException when that fragment has no view yet. The cast to T is unchecked, so a
     * wrong type fails only where the result is used.
     */
    private fun <T : View> view(id: Int): T = top()!!.requireView().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Each call removes the next intent from the shadow's queue of started activities, so two
     * calls read two different launches.
     */
    private fun started(): Intent = shadowOf(host).nextStartedActivity
    /**
     * Mail and share actions are wrapped in a chooser; this checks the wrapper's action and
     * returns the intent it carries in EXTRA_INTENT.
     */
    private fun chosen(): Intent = started().also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.getParcelableExtra(Intent.EXTRA_INTENT)!!
    /**
     * The cast throws ClassCastException if the newest dialog is not a MaterialDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun dialogText(d: MaterialDialog, id: Int) = d.findViewById<TextView>(id).text.toString()
    /**
     * The icon text expected on a contact row or on the right nav button: filled when the contact
     * is selected, outlined when it is not.
     */
    private fun star(selected: Boolean) = host.getIcon(2001, if (selected) "ion-md-star" else "ion-md-star-outline")

    /**
     * Rows can be API elements or action elements. An action element without a layout, or any
     * other item type, yields null and so is never matched by tap().
     */
    private fun titleOf(item: Any?) = when (item) {
        is CCAPIElement -> item.title
        is ACActionElement -> item.layout?.title
        else -> null
    }

    /** Taps the row, tile or button with this title in the list or grid [id] of the screen in front. */
    private fun tap(title: String, id: Int = R.id.list, list: AdapterView<*> = view(id)) {
        // first() throws NoSuchElementException when no item has that title, which fails the test;
        // with duplicate titles the lowest position wins. The click passes a null view and id 0,
        // so only the position reaches the list's item click listener.
        list.performItemClick(null, (0 until list.adapter.count).first { titleOf(list.adapter.getItem(it)) == title }, 0)
        // Lets the transaction or dialog that the click queued run before the caller inspects the
        // screen.
        idle()
    }

    /**
     * The "More" tile of the small-tile grid opens the button menu that most tests start from.
     */
    private fun more() = tap("More", R.id.gridview_social_media)

    /**
     * Checks the tile menu's grid sizes and header labels, and that leaving and returning keeps
     * its notification listener count steady. Also checks what a small tile and the contact button
     * open.
     */
    @Test
    fun tileMenuRunsItsTilesSmallTilesAndContactButton() {
        start()
        assertTrue(top() is CCFragTileMenu)
        assertEquals(8, view<AdapterView<*>>(R.id.gridview_main_menu).adapter.count)
        assertEquals(4, view<AdapterView<*>>(R.id.gridview_social_media).adapter.count)
        assertEquals("Clinic", text(R.id.btn_selectable_header))
        assertEquals("Select Clinic", text(R.id.btn_selectable_text))
        // listeners is read by reflection from the host's notification list, so its size can be
        // compared before and after the menu's view is torn down and rebuilt.
        val listeners = { ACNotificaitonList::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(host.notificationList) as List<*> }
        val before = listeners().size

        tap("Health profiles", R.id.gridview_main_menu)
        assertTrue(top() is CCFragProfileList)
        host.onBackPressed(); idle()
        assertEquals(before, listeners().size) // the menu's badge listener goes with its view

        tap("Website", R.id.gridview_social_media)
        // A web tile starts a view intent whose data is the page address.
        assertEquals("https://pocketdoc.example/", started().dataString)

        // With no contact selected, the contact button opens the list of clinics to pick from,
        // titled in the center nav.
        view<View>(R.id.btn_selectable).performClick(); idle()
        assertTrue((top() as CCFragListMenu).adapter is CCSelectableContactMenuAdapter)
        assertEquals("Clinics", host.findViewById<TextView>(R.id.center_nav).text.toString())
    }

    /**
     * Checks a plain button menu and the image button menu opened from it. Also checks three kinds
     * of button action: a web page, an app that falls back to its site, and a share.
     */
    @Test
    fun buttonAndImageButtonMenusRunTheirButtons() {
        start()
        more()
        assertTrue(top() is CCFragButtonMenu)
        // The button menu's list is backed by the plain button adapter; after "Services" is
        // tapped, the same list id holds an image button adapter.
        assertTrue(view<AdapterView<*>>(R.id.list).adapter is CCButtonMenuAdapter)
        assertEquals("More", host.findViewById<TextView>(R.id.center_nav).text.toString())

        tap("Services")
        assertTrue(view<AdapterView<*>>(R.id.list).adapter is CCImageButtonMenuAdapter)
        tap("Patient portal")
        assertEquals("https://portal.pocketdoc.example/", started().dataString)
        tap("Pharmacy app") // not installed: its web page instead
        assertEquals("https://pharmacy.pocketdoc.example/", started().dataString)
        tap("Share PocketDoc")
        // chosen() checks the chooser and unwraps the send intent, whose text is the share message
        // followed by a link on a new line.
        val share = chosen()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("I use PocketDoc to check symptoms.\nhttps://pocketdoc.example/app", share.getStringExtra(Intent.EXTRA_TEXT))

        // The main menu button returns straight to the tile menu from the nested image button
        // menu.
        view<View>(R.id.btn_main_menu).performClick(); idle()
        assertTrue(top() is CCFragTileMenu)
    }

    /**
     * Checks each action type of a list menu: phone calls, a text message, email, map pins, a row
     * whose action starts nothing and a row with no action type.
     */
    @Test
    fun listMenuCallsWritesAndShowsMaps() {
        start()
        more()
        tap("Emergency and contact")
        val list = view<AdapterView<*>>(R.id.list)
        // Header and footer rows count as adapter items too, so the first item is the "Call"
        // header and the last is the footer note.
        assertEquals("Call", titleOrHeader(list.adapter.getItem(0)))
        assertEquals("In an emergency, call 911.", titleOrHeader(list.adapter.getItem(list.adapter.count - 1)))

        // Each tap consumes one started intent, so each assertion reads the launch of the row just
        // tapped.
        tap("Call 911"); assertEquals("tel:911", started().dataString)
        tap("Poison control"); assertEquals("tel:18002221222", started().dataString)
        tap("Nurse line"); assertEquals("tel:5550100123", started().dataString)
        tap("Text the clinic")
        // The message text travels in the "sms_body" extra, not in the URI.
        started().let { assertEquals("sms:5550100124", it.dataString); assertEquals("Hello, I would like an appointment.", it.getStringExtra("sms_body")) }
        tap("Email the clinic")
        // The subject and body are percent-encoded into the mailto URI, so the comma becomes %2C,
        // the line break %0A and each space %20.
        assertEquals("mailto:clinic@pocketdoc.example?subject=Appointment&body=Hello%2C%0AI%20would%20like%20an%20appointment.", chosen().dataString)
        tap("Main clinic on the map")
        started().let {
            // The map action puts the coordinates in the geo URI and the place name and address in
            // q.
            assertEquals("geo:40.7128,-74.0060?q=Main clinic 1 Main St, Springfield, IL 62701", it.data.toString())
            // The intent is aimed explicitly at the Google Maps package.
            assertEquals("com.google.android.apps.maps", it.component?.packageName)
        }
        tap("Hospital directions")
        // This map row's query holds only the address, with no place name in front.
        assertEquals("geo:39.81,-89.63?q=800 Hospital Dr Springfield, IL 62701", started().data.toString())
        // No activity is started for "Health news"; the shadow's queue is read directly to check
        // that it stays empty.
        tap("Health news"); assertNull(shadowOf(host).nextStartedActivity)
        // A row without an action type shows a toast naming the nothing action instead of starting
        // anything.
        tap("Opening hours 8 to 5"); assertEquals("CCNothingAction Reason: type=null", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Unlike titleOf(), rowTitle also covers header and footer rows; any item that is not a
     * DynamicMenuRow throws ClassCastException.
     */
    private fun titleOrHeader(item: Any?) = (item as DynamicMenuRow).rowTitle

    /**
     * Checks selecting a clinic from its contact screen, how the selection shows on the list, the
     * nav bar and the tile menu, and removing it again.
     */
    @Test
    fun selectedContactIsShownOnTheTileMenuAndRemoved() {
        start()
        view<View>(R.id.btn_selectable).performClick(); idle()
        val list = view<AdapterView<*>>(R.id.list)
        // Builds the row's view fresh from the adapter and reads the star icon text in R.id.image.
        fun starOf(title: String) = (0 until list.adapter.count).first { titleOf(list.adapter.getItem(it)) == title }
            .let { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.image).text.toString() }
        assertEquals(star(false), starOf("Northside Family Clinic"))

        tap("Northside Family Clinic")
        assertTrue(top() is CCFragContact)
        assertEquals("Clinic", host.findViewById<TextView>(R.id.center_nav).text.toString())
        // The contact screen carries its own selectable button, still unselected before the
        // selection is confirmed.
        assertEquals("Select Clinic", text(R.id.btn_selectable_text))
        view<View>(R.id.btn_selectable).performClick(); idle()
        // Selecting asks for confirmation, and only the positive button stores the contact.
        dialog().getActionButton(WhichButton.POSITIVE).performClick(); idle()
        // The stored id, template and label are joined with slashes for a single comparison: "1",
        // "1" and "Clinic" give "1/1/Clinic".
        assertEquals("1/1/Clinic", TestHost.prefs().run { "${getString("SelectedContact", "")}/${getString("SelectedContactTemplate", "")}/${getString("SelectedContactLabel", "")}" })
        // Once the contact is stored, the contact screen's button and right nav switch to the
        // selected state without leaving the screen.
        assertEquals("My Clinic", text(R.id.btn_selectable_text))
        assertEquals(star(true), host.findViewById<TextView>(R.id.right_nav).text.toString())

        // Back on the clinic list, the row's star is rebuilt as filled.
        host.onBackPressed(); idle()
        val back = view<AdapterView<*>>(R.id.list)
        assertEquals(star(true), (0 until back.adapter.count).first { titleOf(back.adapter.getItem(it)) == "Northside Family Clinic" }
            .let { back.adapter.getView(it, null, back).findViewById<TextView>(R.id.image).text.toString() })
        // The tile menu's button then shows the selected clinic's name.
        view<View>(R.id.btn_main_menu).performClick(); idle()
        assertEquals("Northside Family Clinic", text(R.id.btn_selectable_text))

        // With a contact selected, the button opens that contact's screen instead of the list.
        view<View>(R.id.btn_selectable).performClick(); idle()
        assertEquals("Northside Family Clinic", text(R.id.txt_title))
        // The right nav star on that screen starts removal, again confirmed with the positive
        // button.
        host.findViewById<View>(R.id.right_nav).performClick(); idle()
        dialog().getActionButton(WhichButton.POSITIVE).performClick(); idle()
        // Removal stores "EMPTY" rather than clearing the key, and both the contact screen and the
        // tile menu go back to "Select Clinic".
        assertEquals("EMPTY", TestHost.prefs().getString("SelectedContact", ""))
        assertEquals("Select Clinic", text(R.id.btn_selectable_text))
        view<View>(R.id.btn_main_menu).performClick(); idle()
        assertEquals("Select Clinic", text(R.id.btn_selectable_text))
    }

    /**
     * Checks the contact screen's title, fields and buttons, then the batch it writes to add the
     * contact.
     */
    @Test
    fun contactScreenShowsFieldsRunsButtonsAndAddsToContacts() {
        start()
        more()
        tap("Hospital")
        assertEquals("Springfield General Hospital", text(R.id.txt_title))
        assertEquals("Emergency and hospital care", text(R.id.txt_subtitle))
        assertEquals(View.GONE, view<View>(R.id.badge_message).visibility)
        // Element rows are filled in order; here four are used and the fifth row is hidden.
        assertEquals(listOf("Phone", "Address", "Email", "Website"), listOf(R.id.element_1_title, R.id.element_2_title, R.id.element_3_title, R.id.element_4_title).map { text(it) })
        assertEquals(View.VISIBLE, view<View>(R.id.element_2_btn).visibility) // directions on the map row
        assertEquals(View.GONE, view<View>(R.id.element_5).visibility)

        // The action buttons live in their own list, R.id.list_btn, so that id is passed to tap().
        tap("Call", R.id.list_btn); assertEquals("tel:5550100161", started().dataString)
        tap("Call 911", R.id.list_btn); assertEquals("tel:911", started().dataString)
        // Tapping a field row runs that field's action: the phone row calls, the email row writes
        // and the website row opens the page.
        view<View>(R.id.element_1).performClick(); assertEquals("tel:5550100161", started().dataString)
        view<View>(R.id.element_2_btn).performClick() // "Get directions" runs the row's map action
        assertEquals("com.google.android.apps.maps", started().component?.packageName)
        view<View>(R.id.element_3).performClick()
        // An email field with no preset body still carries an empty body= parameter.
        assertEquals("mailto:info@hospital.pocketdoc.example?subject=Question&body=", chosen().dataString)
        view<View>(R.id.element_4).performClick(); assertEquals("https://pocketdoc.example/clinic/4", started().dataString)

        shadowOf(host.application).grantPermissions(Manifest.permission.WRITE_CONTACTS)
        view<View>(R.id.btn_add_to_contacts).performClick(); idle()
        // The shadow resolver records the applyBatch operations sent to the contacts authority,
        // and they are counted here.
        val ops = shadowOf(host.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY)
        assertEquals(5, ops.size) // the raw contact, phone, email, address and name
        // A toast names the contact once the batch is applied.
        assertEquals("Springfield General Hospital added to contacts", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Checks an alert's title, close button and list buttons, and a second alert that shows a
     * message.
     */
    @Test
    fun alertsShowTheirTextAndRunTheirButtons() {
        start()
        more()
        tap("Clinic hours")
        var alert = dialog()
        assertEquals("Clinic hours", dialogText(alert, com.afollestad.materialdialogs.R.id.md_text_title))
        assertEquals("Close", alert.getActionButton(WhichButton.NEGATIVE).text.toString())
        // The alert's buttons are shown as list items; clicking the first starts a call and
        // dismisses the alert.
        val buttons = alert.getListAdapter() as PlainListDialogAdapter
        assertEquals(2, buttons.itemCount)
        buttons.itemClicked(0); idle()
        assertFalse(alert.isShowing)
        assertEquals("tel:5550100123", started().dataString)

        // A second "Clinic hours" alert is opened so its second button can be tried; that button
        // opens the clinic list.
        tap("Clinic hours")
        (dialog().getListAdapter() as PlainListDialogAdapter).itemClicked(1); idle()
        assertTrue((top() as CCFragListMenu).adapter is CCSelectableContactMenuAdapter)
        // Back returns to the button menu, where "About this app" is tapped next.
        host.onBackPressed(); idle()

        tap("About this app")
        alert = dialog()
        assertEquals("About this app", dialogText(alert, com.afollestad.materialdialogs.R.id.md_text_title))
        // This alert shows its body text in the message view.
        assertEquals("PocketDoc helps you decide what to do when you feel unwell.", dialogText(alert, com.afollestad.materialdialogs.R.id.md_text_message))
    }

    /** Follows every link of the page in front as the WebView hands it to the page's client. */
    private fun links(): List<String> = Regex("href=\"([^\"]+)\"").findAll(shadowOf(view<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data)
        .map { it.groupValues[1] }.toList()

    /**
     * Calls the page's WebViewClient directly, as the WebView would on a link tap. A true result
     * means the client took the link over instead of letting the WebView load it, and idle() then
     * lets any screen change it queued run.
     */
    private fun follow(link: String): Boolean = shadowOf(view<WebView>(R.id.webview)).webViewClient.shouldOverrideUrlLoading(view(R.id.webview), link).also { idle() }

    /**
     * Checks the webview page's rendered HTML and each kind of link it carries: call, mail, app
     * store, alert, menu and home.
     */
    @Test
    fun webviewPageRendersAndFollowsItsLinks() {
        start()
        more()
        tap("About PocketDoc")
        assertTrue(top() is CCMustacheFragment)
        assertEquals("About PocketDoc", host.findViewById<TextView>(R.id.center_nav).text.toString())
        // The shadow keeps the HTML and base URL of the last loadDataWithBaseURL call.
        val page = shadowOf(view<WebView>(R.id.webview)).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", page.baseUrl)
        // page.data is the failure message, so a mismatch shows the whole HTML; the checks look
        // for a styled h2 rule and the rendered heading.
        assertTrue(page.data, page.data.contains("h2 { color: #") && page.data.contains("<h2>About PocketDoc</h2>"))
        // Links are taken in their order in the page. Kotlin lists destructure only up to five
        // parts, so the sixth link is read by index.
        val (tel, mail, app, alert, menu) = links()
        val home = links()[5]

        assertTrue(follow(tel)); assertEquals("tel:5550100123", started().dataString)
        assertTrue(follow(mail)); assertEquals("mailto:support@pocketdoc.example?subject=&body=", chosen().dataString)
        assertTrue(follow(app)); assertEquals("market://details?id=com.example.pharmacy", started().dataString)
        assertTrue(follow(alert)); assertEquals("Clinic hours", dialogText(dialog(), com.afollestad.materialdialogs.R.id.md_text_title))
        // The alert is dismissed so that the next dialog() check does not find it.
        dialog().dismiss()
        assertTrue(follow(menu)); assertEquals("Emergency and contact", (top() as CCFragListMenu).menu?.title)
        host.onBackPressed(); idle()
        // The home link's return value is not checked, only that the tile menu comes to the front.
        follow(home)
        assertTrue(top() is CCFragTileMenu)
    }

    /**
     * Checks a mustache page that is presented over the button menu rather than replacing it, and
     * the links it carries.
     */
    @Test
    fun mustachePagePresentsOverTheMenuAndFollowsItsLinks() {
        start()
        more()
        tap("Health tips")
        assertTrue(top() is ACMustacheFragment)
        // The presented page carries the "PRESENT" tag while the button menu behind it stays
        // added.
        assertEquals("PRESENT", top()?.tag)
        assertTrue(host.supportFragmentManager.fragments.any { it is CCFragButtonMenu && it.isAdded })
        // This page carries four links, in the order call, mail, app and home.
        val (tel, mail, app, home) = links()
        assertTrue(follow(tel)); assertEquals("tel:5550100123", started().dataString)
        assertTrue(follow(mail)); assertEquals("mailto:support@pocketdoc.example?subject=&body=", chosen().dataString)
        assertTrue(follow(app)); assertEquals("market://details?id=com.example.pharmacy", started().dataString)
        follow(home)
        assertTrue(top() is CCFragTileMenu)
    }

    /**
     * Checks a hero list's share sheet, its web and map rows, and a notification settings screen.
     */
    @Test
    fun heroListSharesTheAppAndNoticeSettingsOpen() {
        start()
        more()
        tap("Quick links")
        assertTrue(top() is ACHeroListFragment)
        assertEquals("Quick links", text(R.id.list_header))
        tap("Share PocketDoc")
        // The share sheet is found by its "shareApplication" tag in the activity's fragment
        // manager.
        val sheet = host.supportFragmentManager.findFragmentByTag("shareApplication") as ACShareSheet
        val buttons = listOf(R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4).map { sheet.requireView().findViewById<TextView>(it) }
        // Only three share buttons are used, and the fourth slot is hidden.
        assertEquals(listOf("Email", "Text message", "Open the store page"), buttons.take(3).map { it.text.toString() })
        assertEquals(View.GONE, buttons[3].visibility)
        buttons[0].performClick(); idle()
        // The email share has no recipient; its subject and body are percent-encoded, including
        // the link's colon and slashes.
        assertEquals("mailto:?subject=Try%20PocketDoc&body=I%20use%20PocketDoc%3A%20https%3A%2F%2Fpocketdoc.example%2Fapp", chosen().dataString)
        // Choosing a share button removes the sheet.
        assertNull(host.supportFragmentManager.findFragmentByTag("shareApplication"))
        tap("PocketDoc website"); assertEquals("https://pocketdoc.example/", started().dataString)
        // This map row's URI carries 0,0 as coordinates and the address as the query.
        tap("Hospital on the map"); assertEquals("geo:0,0?q=800 Hospital Dr, Springfield, IL 62701", started().data.toString())

        // Back returns to the button menu, where "Important notices" is tapped.
        host.onBackPressed(); idle()
        tap("Important notices")
        assertTrue(top() is ACNotificationSettingsFragment)
        // The settings list's first row view is built from the adapter to reach its switch.
        val switch = view<AdapterView<*>>(R.id.list).let { it.adapter.getView(0, null, it) }.findViewById<Switch>(R.id.switch_widget)
        assertEquals("Important notices", switch.text.toString())
        switch.performClick()
        // Clicking the switch opens the system's notification settings for the app.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().action)
    }

    /**
     * Checks the feedback form: the mail goes to the support address and carries the typed
     * feedback.
     */
    @Test
    fun feedbackIsMailedToTheSupportAddress() {
        start()
        tap("Feedback", R.id.gridview_social_media)
        assertTrue(top() is CCFragFeedback)
        view<TextView>(R.id.name_edit).text = "Ann"
        view<TextView>(R.id.feedback_edit).text = "Nice app"
        view<View>(R.id.btn_send).performClick()
        val mail = chosen().dataString!!
        // The mail string doubles as the failure message; only the address prefix and the encoded
        // feedback text are checked.
        assertTrue(mail, mail.startsWith("mailto:support@pocketdoc.example?subject="))
        assertTrue(mail, mail.contains("Nice%20app"))
    }

    /**
     * Checks that the drawer style hides the tabs and opens a drawer from the left nav, and that a
     * drawer cell replaces the root screen.
     */
    @Test
    fun drawerStyleOpensTheDrawerAndItsCellsShowViewsAsRoot() {
        start("drawer")
        assertEquals(View.GONE, host.findViewById<View>(R.id.tabs_holder).visibility)
        val left = host.findViewById<TextView>(R.id.left_nav_icon)
        // getIcon gives the icon text the left nav shows; the bars icon stays after a cell is
        // chosen because the new screen is a root.
        assertEquals(host.getIcon(2000, "fa-bars"), left.text.toString())
        left.performClick(); idle()
        // single() fails unless exactly one drawer fragment is attached after the click.
        val drawer = host.supportFragmentManager.fragments.filterIsInstance<ACDrawerFragment>().single()
        // The drawer's own list, R.id.menu_list, is passed so that tap() searches it instead of
        // the screen in front.
        tap("Tips", list = drawer.requireView().findViewById(R.id.menu_list))
        assertTrue(top() is ACMustacheFragment)
        assertEquals(0, host.supportFragmentManager.backStackEntryCount) // root: nothing to go back to
        // Choosing a cell removes the drawer, and clicking the left nav again adds it back.
        assertFalse(drawer.isAdded)
        assertEquals(host.getIcon(2000, "fa-bars"), left.text.toString())
        left.performClick(); idle()
        assertTrue(drawer.isAdded)
    }

    /**
     * Checks the tab bar's labels and two tab actions: one opens a screen and one sends a mail.
     */
    @Test
    fun tabStyleShowsTheTabsAndRunsTheirActions() {
        start("tabs")
        val tabs = host.findViewById<ViewGroup>(R.id.tabs)
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.tabs_holder).visibility)
        // Each tab is a child of R.id.tabs with its label in R.id.tab_label, in display order.
        assertEquals(listOf("Home", "Tips", "Links", "Share", "Email us"), (0 until tabs.childCount).map { tabs.getChildAt(it).findViewById<TextView>(R.id.tab_label).text.toString() })
        tabs.getChildAt(2).performClick(); idle()
        assertTrue(top() is ACHeroListFragment)
        // The tapped tab's label is marked selected.
        assertTrue(tabs.getChildAt(2).findViewById<TextView>(R.id.tab_label).isSelected)
        tabs.getChildAt(4).performClick()
        // The "Email us" tab's mail uses the app name as the subject and has an empty body.
        assertEquals("mailto:support@pocketdoc.example?subject=PocketDoc&body=", chosen().dataString)
    }
}
