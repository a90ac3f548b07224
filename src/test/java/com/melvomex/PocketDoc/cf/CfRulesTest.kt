/*
 * Robolectric checks on the pieces behind the find-a-doctor screens: CFContactViewModel's filtered
 * queries and paging, the contact adapter's header text, CFPrefsHelper's favourites, and
 * CFFacility's address and map URI. The model comes from a ViewModelProvider on a started host,
 * and its list gets an empty observeForever observer before the first wait. Every wait is for
 * searching to read false, and the model sets searching true while a page loads.
 */
package com.melvomex.PocketDoc.cf

import androidx.lifecycle.ViewModelProvider
import com.melvomex.PocketDoc.TestHost
import com.melvomex.PocketDoc.cf.CfHost.waitFor
import com.velvetro.cfframework.adapter.CFContactAdapter
import com.velvetro.cfframework.model.CFContact
import com.velvetro.cfframework.model.CFFacility
import com.velvetro.cfframework.util.CFPrefsHelper
import com.velvetro.cfframework.viewModel.CFContactViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The rules the find-a-doctor jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CfRulesTest {

    /** Runs the provider query the search form builds and returns the last names it finds. */
    private fun CFContactViewModel.search(set: CFContactViewModel.() -> Unit): List<String> {
        // The previous search's filters are cleared before the new ones are set, then requery
        // runs; list and every last_name must be non-null, or !! throws.
        clear()
        set()
        requery()
        waitFor("the query") { searching.value == false }
        return list.value!!.map { it.last_name!! }
    }

    @Test
    fun queryCarriesTheFiltersOfTheForm() {
        val model = ViewModelProvider(CfHost.start()).get(CFContactViewModel::class.java)
        model.list.observeForever { }
        waitFor("the first load") { model.searching.value == false }

        // A name with a space (sent as '+'); a specialty code with an insurance id.
        assertEquals(listOf("Alvarez"), model.search { name.value = "Ana Alvarez" })
        // The match carries its specialty list, and the first entry's description is checked.
        assertEquals("Family Medicine", model.list.value!![0].specialties!![0].description)
        // A specialty code together with an insurance id finds two providers, in this order.
        assertEquals(listOf("Quintero", "Xu"), model.search { specialty.value = "PED"; insurance.value = 3L })
        // All four filters with a zip: the matches, each with its distance from the zip.
        assertEquals(listOf("Brooks", "Diaz", "Park"),
            model.search { specialty.value = "IM"; insurance.value = 5L; city.value = "Maple Grove"; zip.value = "97201" }.sorted())
        // Every match carries a distance once a zip is in the query; the names above are sorted
        // because only which providers match is checked.
        assertTrue(model.list.value!!.all { it.distance != null })
        // A zip no location has finds nothing.
        assertEquals(listOf<String>(), model.search { zip.value = "00000" })
    }

    @Test
    fun pagingStopsAtTheLastPageAndTheHeaderCountsWhatIsLoaded() {
        val host = CfHost.start()
        val model = ViewModelProvider(host).get(CFContactViewModel::class.java)
        model.list.observeForever { }
        waitFor("page 1") { model.searching.value == false }
        // Page 1 holds 25 of 30, and 30 at 25 per page makes 2 pages.
        assertEquals(25, model.list.value!!.size)
        assertEquals(listOf(1, 30, 25, 2), listOf(model.page.value, model.count.value, model.downloadCount.value, model.pages))

        model.getNextPage()
        // searching turns true at once, before the page arrives.
        assertEquals(true, model.searching.value)
        waitFor("page 2") { model.searching.value == false }
        assertEquals(30, model.list.value!!.size)
        // downloadCount grows by a full page, from 25 to 50, although only 5 more rows came.
        assertEquals(listOf(2, 30, 50), listOf(model.page.value, model.count.value, model.downloadCount.value))
        // No page after the last one is asked for.
        model.getNextPage()
        // On page 2 of 2, getNextPage starts nothing, so searching stays false.
        assertEquals(false, model.searching.value)

        // The header: searching, then the loaded count capped at the total, or no results.
        val adapter = CFContactAdapter(host)
        // Builds a view holder of type 0 in a throwaway FrameLayout, binds position 0 and returns
        // the header's title text.
        val header = { adapter.createViewHolder(android.widget.FrameLayout(host), 0).also { adapter.bindViewHolder(it, 0) }
            .itemView.findViewById<android.widget.TextView>(com.velvetro.ccframework.R.id.title).text.toString() }
        assertEquals("Searching...", header())
        // downloadCount 50 over a count of 30 shows "30 of 30", because the loaded figure is
        // capped at the total.
        adapter.updateCount(model.downloadCount.value!!, model.count.value!!, false)
        assertEquals("30 of 30", header())
        adapter.updateCount(25, 30, false)
        assertEquals("25 of 30", header())
        // A zero total reads "No results".
        adapter.updateCount(0, 0, false)
        assertEquals("No results", header())

        // A new query starts again from page 1 and replaces the list.
        model.requery()
        waitFor("the new page 1") { model.searching.value == false }
        assertEquals(listOf(25, 1, 25), listOf(model.list.value!!.size, model.page.value, model.downloadCount.value))
    }

    @Test
    fun favouritesRoundTripThroughPrefs() {
        val prefs = CFPrefsHelper(CfHost.start())
        val stored = { TestHost.prefs().getString("savedfavorites", null) }
        // With nothing stored, the list is empty.
        assertEquals(listOf<Any>(), prefs.getList())
        val c = CFContact(JSONObject("""{"id":7,"title":"Grace Garcia, MD","subtitle":"Orthopedics"}"""))
        prefs.saveFavorite(c)
        // Saving the same contact twice stores one entry.
        prefs.saveFavorite(c)
        val saved = JSONArray(stored())
        assertEquals(1, saved.length())
        // The numeric id 7 is stored as the string "7".
        assertEquals("7", saved.getJSONObject(0).get("id"))
        assertEquals("Grace Garcia, MD", saved.getJSONObject(0).get("title"))
        assertEquals("Orthopedics", saved.getJSONObject(0).get("subtitle"))
        // isFavorited takes the id as a Long.
        assertTrue(prefs.isFavorited(7L))
        assertFalse(prefs.isFavorited(8L))
        prefs.saveFavorite(CFContact(JSONObject("""{"id":8,"title":"Hiro Hayashi, MD"}""")))
        assertEquals(listOf("7", "8"), prefs.getList().map { it.id })
        // A contact saved without a subtitle gets the empty string.
        assertEquals("", prefs.getList()[1].subtitle)

        prefs.removeFavorite(7L)
        assertEquals(listOf("8"), prefs.getList().map { it.id })
        // After clearList and an idle looper, the stored value is the string "EMPTY", which
        // getList reads as no entries.
        prefs.clearList()
        ShadowLooper.idleMainLooper()
        assertEquals("EMPTY", stored())
        assertEquals(0, prefs.getList().size)
    }

    @Test
    fun addressAndMapUriOfALocation() {
        val f = CFFacility(JSONObject("""{"id":102,"title":"Maple Grove Family Clinic","address":"45 Maple Avenue",
            "address2":"Suite 200","city":"Maple Grove","state":"OR","zip":"97205","latitude":"45.5210","longitude":"-122.6980",
            "parking":[{"title":"Street parking","description":"Metered."}]}"""))
        // The parts join with ", ", except the zip, which follows the state after a space.
        assertEquals("45 Maple Avenue, Suite 200, Maple Grove, OR 97205", f.buildAddressDisplay)
        assertEquals("45 Maple Avenue\nSuite 200\nMaple Grove, OR 97205", f.multilineAddress)
        // The coordinates go in as given, and the query is the one-line address with spaces and
        // commas percent-encoded.
        assertEquals("geo:45.5210,-122.6980?q=45%20Maple%20Avenue%2C%20Suite%20200%2C%20Maple%20Grove%2C%20OR%2097205", f.buildMapUri())
        assertEquals("Metered.", f.parking!![0].description)

        // Missing parts drop out; with no coordinates the map searches from 0,0.
        val partial = CFFacility(JSONObject("""{"title":"Clinic & Lab","city":"Lakeside","zip":"97034"}"""))
        // With only city and zip, the display is "Lakeside 97034".
        assertEquals("Lakeside 97034", partial.buildAddressDisplay)
        // No coordinates give geo:0,0, and the query still holds the partial address.
        assertEquals("geo:0,0?q=Lakeside%2097034", partial.buildMapUri())
        val none = CFFacility(JSONObject("""{"title":"Clinic & Lab"}"""))
        assertNull(none.buildAddressDisplay)
        // With no address at all, the display is null and the map query falls back to the title,
        // with & encoded as %26.
        assertEquals("geo:0,0?q=Clinic%20%26%20Lab", none.buildMapUri())
    }
}
