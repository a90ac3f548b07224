/*
 * End-to-end Robolectric tests of the find-a-doctor and locations screens on the stub server,
 * driven through CfHost helpers: start launches the host, openTile takes a tile label and returns
 * the fragment it shows, top returns the fragment now on screen, and tapRow and pick choose list
 * rows. Loads finish after the tap that starts them, so every step that needs data goes through
 * waitFor with a condition, and ShadowLooper.idleMainLooper runs posted work before dialogs or
 * views are read. Result lists hold a header row at adapter position 0, which headerText reads, so
 * results start at position 1.
 */
package com.melvomex.PocketDoc.cf

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.provider.ContactsContract
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvomex.PocketDoc.cf.CfHost.openTile
import com.melvomex.PocketDoc.HostActivity
import com.melvomex.PocketDoc.TestHost
import com.melvomex.PocketDoc.cf.CfHost.pick
import com.melvomex.PocketDoc.cf.CfHost.tapRow
import com.melvomex.PocketDoc.cf.CfHost.top
import com.melvomex.PocketDoc.cf.CfHost.waitFor
import com.velvetro.ccframework.R
import com.velvetro.cfframework.adapter.CFContactAdapter
import com.velvetro.cfframework.view.CFContactFragment
import com.velvetro.cfframework.view.CFContactResultsFragment
import com.velvetro.cfframework.view.CFFacilityFragment
import com.velvetro.cfframework.view.CFFacilityResultsFragment
import com.velvetro.cfframework.view.CFFacilitySearchFragment
import com.velvetro.cfframework.view.CFFavoritesFragment
import com.velvetro.cfframework.view.CFMustacheFragment
import com.velvetro.cfframework.view.CFContactSearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The find-a-doctor and locations jobs, each from the app's start through the menu, on the stub server. */
@RunWith(RobolectricTestRunner::class)
class CfJobsTest {

    /** Enters a zip through the form's location row and the zip dialog, which it returns. */
    private fun enterZip(view: View, zip: String): Dialog {
        // The location row opens a chooser; idling the looper lets it show, so getLatestDialog
        // finds it.
        view.findViewById<View>(R.id.location_group).performClick()
        ShadowLooper.idleMainLooper()
        // Its enter-zip button opens a second dialog, which becomes the latest dialog once the
        // looper idles again.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_enter_zip).performClick()
        ShadowLooper.idleMainLooper()
        val zipDialog = ShadowDialog.getLatestDialog()
        zipDialog.findViewById<EditText>(R.id.zip_edit).setText(zip)
        zipDialog.findViewById<View>(R.id.btn_done).performClick()
        ShadowLooper.idleMainLooper()
        // The zip dialog is returned so a caller can press its cancel button after a refused zip,
        // as the first test does.
        return zipDialog
    }

    @Test
    fun findADoctorFormSearchesWithItsPicks() {
        // The disclaimer pref is not set here; CfHost.start is left to bring the host to its menu.
        val host = CfHost.start()
        val form = host.openTile("Find a doctor")
        assertTrue(form is CFContactSearchFragment)
        val view = form!!.requireView()

        // Each picker loads its list from the server and shows the pick on the form.
        for ((group, value) in listOf(R.id.specialty_group to "Internal Medicine", R.id.insurance_group to "Self-pay",
                R.id.city_group to "Riverton")) {
            // Each group opens a dialog whose ListView fills after the tap; waitFor holds until it
            // has more than one row, then pick chooses the named value.
            view.findViewById<View>(group).performClick()
            ShadowLooper.idleMainLooper()
            val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_view)
            waitFor("the list of $value") { list.adapter.count > 1 }
            list.pick(value)
        }
        // Each pick is echoed in the form's value row for its group.
        assertEquals("Internal Medicine", view.findViewById<TextView>(R.id.form_specialty_value).text.toString())
        assertEquals("Self-pay", view.findViewById<TextView>(R.id.form_insurance_value).text.toString())
        assertEquals("Riverton", view.findViewById<TextView>(R.id.form_city_value).text.toString())

        // A zip of other than 5 characters is refused.
        val zipDialog = enterZip(view, "9720")
        // "9720" has four characters, so an alert titled "Invalid ZIP code" appears; its neutral
        // button closes it, and cancel then closes the zip dialog.
        val refusal = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Invalid ZIP code", shadowOf(refusal).title.toString())
        refusal.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        zipDialog.findViewById<View>(R.id.btn_cancel).performClick()
        ShadowLooper.idleMainLooper()

        // The device location instead (its permission given before).
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // With both location permissions granted and a last known GPS fix at 45.512, -122.681, the
        // use-location button fills the location row with "My location" instead of a zip.
        shadowOf(host.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.512; longitude = -122.681; time = 1 })
        view.findViewById<View>(R.id.location_group).performClick()
        ShadowLooper.idleMainLooper()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_use_location).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("My location", view.findViewById<TextView>(R.id.form_location_value).text.toString())

        // Search puts the results screen on top of the form.
        view.findViewById<View>(R.id.btn_search_go).performClick()
        val results = host.top()
        assertTrue(results is CFContactResultsFragment)
        val rv = results!!.requireView().findViewById<RecyclerView>(R.id.rv)
        val adapter = rv.adapter as CFContactAdapter
        // The header reads "Searching..." while the query runs, and an itemCount above 1 means at
        // least one result row sits under the header.
        waitFor("the results") { adapter.itemCount > 1 && headerText(rv) != "Searching..." }
        // All seven matches arrive on one page, so the loaded and total counts are equal.
        assertEquals("7 of 7", headerText(rv))
        // Positions start at 1 to skip the header, and the names are compared as a set, so their
        // order is not fixed.
        val names = (1 until adapter.itemCount).map { adapter.getObject(it).last_name }
        assertEquals(setOf("Brooks", "Dunn", "Ivanova", "Park", "Reyes", "Walsh", "Diaz"), names.toSet())
        // Row 1 measures its distance from the device location set above.
        assertEquals("0.0 miles from current location", rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.txtDistance).text.toString())
    }

    @Test
    fun resultsPageAtTheBottomAndATapOpensTheProvider() {
        val host = CfHost.start()
        // With no picks the search finds 30 providers, 25 of them on the first page.
        host.openTile("Find a doctor")!!.requireView().findViewById<View>(R.id.btn_search_go).performClick()
        val rv = host.top()!!.requireView().findViewById<RecyclerView>(R.id.rv)
        val adapter = rv.adapter as CFContactAdapter
        waitFor("the first page") { headerText(rv) == "25 of 30" }
        // 26 is the header plus the 25 loaded rows.
        assertEquals(26, adapter.itemCount)

        // Reaching the last row loads the next page below it.
        rv.scrollToPosition(25)
        // 31 is the header plus all 30 providers, once the second page adds the last 5.
        waitFor("the second page") { adapter.itemCount == 31 }
        // Scrolling back brings position 0 into view so headerText can find its view holder, which
        // now reads 30 loaded of 30.
        rv.scrollToPosition(0)
        waitFor("the header") { headerText(rv) == "30 of 30" }
        // Abbott at 1 and Zimmer at 30 show the two pages joined in name order.
        assertEquals("Abbott", adapter.getObject(1).last_name)
        assertEquals("Zimmer", adapter.getObject(30).last_name)

        // Row 1 is the first provider, just below the header.
        rv.tapRow(1)
        val detail = host.top()
        assertTrue(detail is CFContactFragment)
        // Once the detail loads, the provider's name and credential appear as the title in the
        // centre nav.
        waitFor("the provider") { navTitle(host) == "Adam Abbott, MD" }
        assertEquals("Obstetrics and Gynecology", detail!!.requireView().findViewById<TextView>(R.id.txt_subtitle).text.toString())
    }

    @Test
    fun providerDetailShowsOfficesMoreInfoAndKeepsTheFavourite() {
        val host = CfHost.start()
        val form = host.openTile("Find a doctor")!!.requireView()
        // A last name typed in the name field narrows the search to one provider.
        form.findViewById<EditText>(R.id.form_name_edit).setText("Brooks")
        form.findViewById<View>(R.id.btn_search_go).performClick()
        val rv = host.top()!!.requireView().findViewById<RecyclerView>(R.id.rv)
        waitFor("the results") { headerText(rv) == "1 of 1" }
        rv.tapRow(1)
        val view = host.top()!!.requireView()
        // The photo counts as loaded once img_main holds a BitmapDrawable; the text fields are
        // checked after that wait.
        waitFor("the provider and photo") { view.findViewById<ImageView>(R.id.img_main).drawable is BitmapDrawable }
        assertEquals("Ben Brooks, MD", view.findViewById<TextView>(R.id.txt_title).text.toString())
        assertEquals("Internal Medicine", view.findViewById<TextView>(R.id.txt_subtitle).text.toString())
        val offices = view.findViewById<RecyclerView>(R.id.list_locations)
        // Two office rows; the office list has no header row.
        assertEquals(2, offices.adapter!!.itemCount)

        // The favourite toggle is kept in prefs, and the right-nav heart follows it.
        val favText = view.findViewById<TextView>(R.id.btn_favorites_text)
        // Each tap flips the label and the "savedfavorites" pref: once added, the stored JSON
        // holds the provider's title, and once removed it is the empty array "[]".
        assertEquals("Add to Favorites", favText.text.toString())
        view.findViewById<View>(R.id.btn_favorites).performClick()
        assertEquals("Remove from Favorites", favText.text.toString())
        assertTrue(TestHost.prefs().getString("savedfavorites", "")!!.contains("Ben Brooks, MD"))
        view.findViewById<View>(R.id.btn_favorites).performClick()
        assertEquals("Add to Favorites", favText.text.toString())
        assertEquals("[]", TestHost.prefs().getString("savedfavorites", ""))

        // More Info: the info list in its set order, on the more-info template.
        view.findViewById<View>(R.id.btn_more_info).performClick()
        // More Info pushes a mustache page, whose HTML is read from the WebView shadow's last
        // loadDataWithBaseURL call.
        val info = host.top()
        assertTrue(info is CFMustacheFragment)
        val page = shadowOf(info!!.requireView().findViewById<WebView>(com.velvetro.acframework.R.id.webview)).lastLoadDataWithBaseURL.data
        assertTrue(page, page.contains("Ben Brooks, MD"))
        // indexOf gives -1 for a missing heading, so all >= 0 checks that each is present, and
        // equality with the sorted list checks their order.
        val order = listOf("Board Certified", "Medical School", "Residency").map { page.indexOf(it) }
        assertTrue(page, order.all { it >= 0 } && order == order.sorted())
        // Back returns to the provider detail, whose view is looked up again through top.
        host.onBackPressed()

        // A tap on an office opens the location.
        host.top()!!.requireView().findViewById<RecyclerView>(R.id.list_locations).tapRow(0)
        // Position 0 was the first office, since the office list has no header row.
        val location = host.top()
        assertTrue(location is CFFacilityFragment)
        // The location screen's title is the facility's full name, filled after the tap.
        waitFor("the location") { location!!.requireView().findViewById<TextView>(R.id.txt_title).text.toString() == "Riverton General Hospital" }
    }

    @Test
    fun favoritesListFromPrefsOpensTheProvider() {
        // Favourites are seeded in prefs before the host starts, as a JSON array of id, title and
        // subtitle.
        TestHost.prefs().edit().putString("savedfavorites",
            """[{"id":"9","title":"Irene Ivanova, MD","subtitle":"Internal Medicine"},{"id":"3","title":"Carla Castillo, MD","subtitle":"Pediatrics"}]""").commit()
        val host = CfHost.start()
        val favorites = host.openTile("Favorites")
        assertTrue(favorites is CFFavoritesFragment)
        val rv = favorites!!.requireView().findViewById<RecyclerView>(R.id.rv)
        // Two rows for the two stored entries and no header row, so row 1 is the second entry.
        assertEquals(2, rv.adapter!!.itemCount)
        val row = rv.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Carla Castillo, MD", row.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("Pediatrics", row.findViewById<TextView>(R.id.txtSpecialty).text.toString())

        // Tapping a favourite opens the provider detail, which then shows that provider's name in
        // the centre nav.
        rv.tapRow(1)
        assertTrue(host.top() is CFContactFragment)
        waitFor("the provider") { navTitle(host) == "Carla Castillo, MD" }
    }

    @Test
    fun findALocationSearchesByCityAndZip() {
        val host = CfHost.start()
        val form = host.openTile("Locations")
        assertTrue(form is CFFacilitySearchFragment)
        // The Locations tile titles its search screen "Find a Location".
        assertEquals("Find a Location", navTitle(host))
        val view = form!!.requireView()
        view.findViewById<View>(R.id.city_group).performClick()
        ShadowLooper.idleMainLooper()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_view)
        // Once loaded, the city list holds exactly four rows.
        waitFor("the cities") { list.adapter.count == 4 }
        list.pick("Riverton")
        // A five-character zip is accepted and shown in the location row.
        enterZip(view, "97201")
        assertEquals("Riverton", view.findViewById<TextView>(R.id.form_city_value).text.toString())
        assertEquals("97201", view.findViewById<TextView>(R.id.form_location_value).text.toString())

        view.findViewById<View>(R.id.btn_search_go).performClick()
        val results = host.top()
        assertTrue(results is CFFacilityResultsFragment)
        val rv = results!!.requireView().findViewById<RecyclerView>(R.id.rv)
        // City and zip together match two locations.
        waitFor("the locations") { headerText(rv) == "2 of 2" }
        val row = rv.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Riverton General", row.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("1200 River Road, Riverton, OR 97201", row.findViewById<TextView>(R.id.txtAddress).text.toString())
        // The row's distance is measured from the entered zip, which the text names.
        assertEquals("0.0 miles from 97201", row.findViewById<TextView>(R.id.txtDistance).text.toString())
        assertEquals("555-0100", row.findViewById<TextView>(R.id.txtPhone).text.toString())

        // Back on the form (cleared), a new search replaces the list.
        host.onBackPressed()
        // The form comes back cleared, so this search runs with no filters and finds all five
        // locations.
        host.top()!!.requireView().findViewById<View>(R.id.btn_search_go).performClick()
        val again = host.top()!!.requireView().findViewById<RecyclerView>(R.id.rv)
        waitFor("the second search") { headerText(again) == "5 of 5" }
        // The test requires TestHost's background work to finish before the row count is read.
        assertTrue(TestHost.waitForBackgroundWork())
        assertEquals(6, again.adapter!!.itemCount) // the header and five locations

        // A name typed in the form narrows the search.
        host.onBackPressed()
        val named = host.top()!!.requireView()
        // Only the name "Maple" is set, and it matches one location.
        named.findViewById<EditText>(R.id.form_name_edit).setText("Maple")
        named.findViewById<View>(R.id.btn_search_go).performClick()
        waitFor("the named search") { headerText(host.top()!!.requireView().findViewById(R.id.rv)) == "1 of 1" }
    }

    @Test
    fun locationDetailDialsMapsMailsAndAddsToContacts() {
        val host = CfHost.start()
        // An unfiltered locations search, run straight from the form as first opened.
        host.openTile("Locations")!!.requireView().findViewById<View>(R.id.btn_search_go).performClick()
        val rv = host.top()!!.requireView().findViewById<RecyclerView>(R.id.rv)
        waitFor("the locations") { headerText(rv) == "5 of 5" }
        // Position 4 under the header is the fourth location, whose detail is titled Riverton
        // General Hospital.
        rv.tapRow(4)
        val view = host.top()!!.requireView()
        waitFor("the location") { view.findViewById<TextView>(R.id.txt_title).text.toString() == "Riverton General Hospital" }
        val app = shadowOf(host)
        // content reads a row's text; tap clicks a row, idles the looper and returns the next
        // activity the host started, or null if there is none.
        fun content(id: Int) = view.findViewById<TextView>(id).text.toString()
        fun tap(id: Int): Intent? { view.findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper(); return app.nextStartedActivity }

        assertEquals("555-0100", content(R.id.element_phone_content))
        // Each phone row dials its own number through a tel: URI.
        assertEquals("tel:555-0100", tap(R.id.element_phone)!!.data.toString())
        assertEquals("tel:555-0101", tap(R.id.element_phone2)!!.data.toString())
        assertEquals("555-0102", content(R.id.element_fax_content))
        // The address row shows the street on one line and the city, state and zip on the next.
        assertEquals("1200 River Road\nRiverton, OR 97201", content(R.id.element_address_content))
        // The map URI carries the coordinates to four decimals and the one-line address as its
        // percent-encoded query, with spaces as %20 and commas as %2C.
        assertEquals("geo:45.5120,-122.6810?q=1200%20River%20Road%2C%20Riverton%2C%20OR%2097201", tap(R.id.element_address)!!.data.toString())
        assertEquals("https://riverton-general.example", tap(R.id.element_website)!!.data.toString())
        // The email tap starts an intent that carries the mail intent in EXTRA_INTENT, and only
        // the mailto prefix is compared.
        val mail = tap(R.id.element_email)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(mail.data.toString(), mail.data.toString().startsWith("mailto:info@riverton-general.example"))

        // Parking rows; one with a description opens it on the parking template.
        assertEquals("Visitor garage", content(R.id.element_parking_content))
        assertEquals("Emergency lot", content(R.id.element_parking2_content))
        // With two parking entries, the third row is hidden.
        assertEquals(View.GONE, view.findViewById<View>(R.id.element_parking3).visibility)
        // The second entry has a description, so its row opens a mustache page holding that text.
        view.findViewById<View>(R.id.element_parking2).performClick()
        val parking = host.top()
        assertTrue(parking is CFMustacheFragment)
        val page = shadowOf(parking!!.requireView().findViewById<WebView>(com.velvetro.acframework.R.id.webview)).lastLoadDataWithBaseURL.data
        assertTrue(page, page.contains("Short-term parking beside the emergency entrance."))
        // Back to the location detail for the contacts check.
        host.onBackPressed()

        // Add to contacts asks for WRITE_CONTACTS, then writes the contact and says so.
        val add = host.top()!!.requireView()
        // The tap requests WRITE_CONTACTS; the test grants it on the application shadow and passes
        // the result to the activity with the recorded request code.
        add.findViewById<View>(R.id.btn_add_to_contacts).performClick()
        val request = app.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_CONTACTS), request.requestedPermissions.toList())
        shadowOf(host.application).grantPermissions(Manifest.permission.WRITE_CONTACTS)
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once the grant arrives, the contact is written and a toast names the location.
        assertEquals("Riverton General added to contacts", ShadowToast.getTextOfLatestToast())
        val ops = shadowOf(host.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY)
        // The written contact is recorded as five content-provider operations on the contacts
        // authority.
        assertEquals(5, ops.size)
    }

    /**
     * The centre nav text is the title of the screen on top.
     */
    private fun navTitle(host: HostActivity) = host.findViewById<TextView>(R.id.center_nav).text.toString()

    private fun headerText(rv: RecyclerView): String? {
        // Idling first binds any pending adapter updates; null comes back when position 0 has no
        // view holder, as before layout.
        ShadowLooper.idleMainLooper()
        return rv.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.title)?.text?.toString()
    }
}
