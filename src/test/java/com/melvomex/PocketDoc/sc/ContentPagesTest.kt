/*
 * Drives the content screens through the ScHost helpers under Robolectric. Each test starts the
 * host activity, opens a tile, reads list rows from the adapter, taps rows by their text and
 * checks the HTML last handed to a web view. Every helper idles the main looper and returns
 * whatever fragment the content frame holds, so each back() pops one screen. An earlier fragment
 * such as index, pam or meds is used again only once the backs have brought it to the top.
 */
package com.melvomex.PocketDoc.sc

import com.melvomex.PocketDoc.TestHost
import com.melvomex.PocketDoc.sc.ScHost.back
import com.melvomex.PocketDoc.sc.ScHost.click
import com.melvomex.PocketDoc.sc.ScHost.link
import com.melvomex.PocketDoc.sc.ScHost.page
import com.melvomex.PocketDoc.sc.ScHost.rows
import com.melvomex.PocketDoc.sc.ScHost.search
import com.melvomex.PocketDoc.sc.ScHost.tapRow
import com.melvomex.PocketDoc.sc.ScHost.text
import com.melvomex.PocketDoc.sc.ScHost.tile
import com.melvomex.PocketDoc.sc.ScHost.top
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCFragWebView
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.ccframework.fragment.mustache.CCFragDisclaimer
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.fragment.symptomchecker.CCFragTopicList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** First aid, parent advice, the dosage tables and the special topics, each from the tile menu. */
@RunWith(RobolectricTestRunner::class)
class ContentPagesTest {

    @Test
    fun firstAidIndexSearchAndTopic() {
        val host = ScHost.start()
        val index = host.tile("First aid")
        // Eleven rows: Choking, Severe bleeding and CPR appear twice, once after "Life
        // threatening" and again after "All first aid topics". The count check after cancelling
        // relies on this total.
        assertEquals(listOf("Life threatening", "Choking", "Severe bleeding", "CPR", "All first aid topics",
            "Choking", "Severe bleeding", "CPR", "Burns", "Nosebleed", "Bee sting"), index.rows())

        // "xyz" matches nothing, so search_msg shows the no-results text. "bleed" then matches two
        // titles, in the order the list gives them.
        index.search("xyz")
        assertEquals("No results found", index.text(R.id.search_msg))
        index.search("bleed")
        assertEquals(listOf("Severe bleeding", "Nosebleed"), index.rows())
        // tapRow taps the first row whose text matches, by indexOf. In these search results
        // "Severe bleeding" appears only once.
        val topic = index.tapRow("Severe bleeding") as CCFragSpecialTopic
        assertEquals("Severe bleeding", topic.title)
        assertTrue(topic.page().contains("Press hard on the wound") && topic.page().contains("sc/en-US/fa402.png"))
        // link passes the URL to the web view client's shouldOverrideUrlLoading, as if the page
        // had followed it. The zoom URL carries the image path after the "?", and the opened page
        // must use that path as a src attribute.
        val zoom = topic.link("zoom://402?file:///android_asset/sc/en-US/fa402.png") as CCFragWebView
        assertTrue(shadowOf(zoom.requireView().findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadDataWithBaseURL.data
            .contains("src=\"file:///android_asset/sc/en-US/fa402.png\""))
        // The first back closes the zoom page and the second closes the topic, leaving the index
        // on top for the cancel click.
        host.back(); host.back()

        // Cancelling the search brings back the full index of eleven rows.
        index.click(R.id.cancelButton)
        assertEquals(11, index.rows().size)
    }

    @Test
    fun parentAdviceCategoriesLettersSearchAndTopic() {
        val host = ScHost.start()
        val pam = host.tile("Parent advice")
        assertEquals(listOf("Newborn care", "Feeding", "Sleep", "Safety"), pam.rows())
        // A category row opens a topic list, and a topic row in that list opens a special topic
        // page.
        val sleep = pam.tapRow("Sleep") as CCFragTopicList
        assertEquals(listOf("Bedtime routines", "Safe sleep"), sleep.rows())
        val topic = sleep.tapRow("Safe sleep") as CCFragSpecialTopic
        assertTrue(topic.page().contains("on their back, in their own crib"))
        host.back(); host.back()

        // The frequently button switches to an A to Z list, in which a letter row comes before
        // each group of titles.
        pam.click(R.id.frequently)
        assertEquals(listOf("B", "Bathing your newborn", "Bedtime routines", "Breastfeeding basics", "C", "Car seat safety"), pam.rows().take(6))
        assertTrue(pam.tapRow("Car seat safety").page().contains("rear-facing car seat"))
        host.back()

        pam.search("sleep")
        // Search results come back with "Safe sleep" first, so the order is not alphabetical.
        assertEquals(listOf("Safe sleep", "Bedtime routines"), pam.rows())
        assertTrue(pam.tapRow("Bedtime routines").page().contains("bath, book, bed"))
    }

    @Test
    fun dosageTablesOpenTheirRecords() {
        val host = ScHost.start()
        val meds = host.tile("Medications")
        // click returns nothing, so the dosage table is read afterwards with host.top().
        meds.click(R.id.dosage_adult)
        val adult = host.top()
        assertEquals(listOf("Acetaminophen (Tylenol)", "Ibuprofen (Advil, Motrin)", "Cetirizine (Zyrtec)",
            "Diphenhydramine (Benadryl)", "Loratadine (Claritin)"), adult.rows())
        val record = adult.tapRow("Ibuprofen (Advil, Motrin)") as CCFragSpecialTopic
        // The record's title is the drug name alone, without the brand names shown in the row.
        assertEquals("Ibuprofen", record.title)
        assertTrue(record.page().contains("200 to 400 mg every 6 hours"))
        // The two backs leave the record and then the adult table, returning to the medications
        // screen for the child button.
        host.back(); host.back()

        meds.click(R.id.dosage_child)
        val child = host.top()
        assertEquals("Acetaminophen (Tylenol)", child.rows()[0])
        assertTrue(child.tapRow("Acetaminophen (Tylenol)").page().contains("Dose for children"))
    }

    @Test
    fun specialTopicsAndTheFullDisclaimer() {
        // Unlike ScHost.start, this writes no Disclaimer flag and only two of the module flags.
        // The test then expects the disclaimer screen with its full-disclaimer and accept buttons.
        TestHost.prefs().edit().putBoolean("ModSCDontShow", false).putBoolean("ModSBDontShow", false).commit()
        val host = TestHost.start()
        host.findViewById<android.view.View>(R.id.btn_full_disclaimer).performClick()
        val full = host.top() as CCFragDisclaimer
        assertTrue(full.page().contains("general education only"))
        host.back()
        // Accepting the disclaimer is expected to lead to the tile menu.
        host.findViewById<android.view.View>(R.id.btn_accept).performClick()
        assertTrue(host.top() is CCFragTileMenu)

        // The help pages of the supplemental table.
        val select = host.tile("Check symptoms")
        select.click(R.id.btn_symptoms_instructions)
        val help = host.top()
        // Rows reading "Help" are filtered out, so only the help topics are compared.
        assertEquals(listOf("How to use the symptom checker", "When to call 911", "Disclaimer"), help.rows().filter { it != "Help" })
        assertTrue(help.tapRow("When to call 911").page().contains("signs of a stroke"))
        host.back()
        // The "Disclaimer" help page holds the same text as the full disclaimer shown earlier.
        assertTrue(help.tapRow("Disclaimer").page().contains("general education only"))
        host.back(); host.back()

        // A special topic among the care guides of a body area.
        val browser = select.apply { click(R.id.btn_check_symptoms) }.let { host.top() }
        // ba_ui_toggle switches the browser from the picture to its body-area list, whose rows
        // include "Other symptoms".
        browser.click(R.id.ba_ui_toggle)
        val other = browser.tapRow("Other symptoms")
        val page = other.tapRow("Where to get care") as CCFragSpecialTopic
        assertTrue(page.page().contains("Go to urgent care for problems that can't wait"))
    }
}
