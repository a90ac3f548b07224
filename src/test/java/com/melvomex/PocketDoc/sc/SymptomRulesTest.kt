/*
 * Robolectric tests of the symptom checker's rules: age groups from a profile's birth date,
 * keyword search ranks, the colour for a disposition level, and which triage options a symptom
 * gets. They also cover dosage row order and the dosage links in care advice text. Most tests call
 * ScHost.start() and then drive the content provider and model classes directly; only the age test
 * goes through the profile select screen. Profiles are saved before the host starts, and
 * putFileString replaces a content file, so later reads of that table use the new JSON.
 */
package com.melvomex.PocketDoc.sc

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ListView
import androidx.core.content.ContextCompat
import com.melvomex.PocketDoc.TestHost
import com.melvomex.PocketDoc.sc.ScHost.back
import com.melvomex.PocketDoc.sc.ScHost.tapRow
import com.melvomex.PocketDoc.sc.ScHost.tile
import com.velvetro.acframework.asset.putFileString
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.ACSearch
import com.velvetro.ccframework.adapter.sc.CCSymptomAdapter
import com.velvetro.ccframework.fragment.CCFragProfileModal
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic_Advice
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETriage
import com.velvetro.ccframework.util.SelectedContact
import org.joda.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the symptom jobs rest on, through the app's own content and classes. */
@RunWith(RobolectricTestRunner::class)
class SymptomRulesTest {

    /**
     * Builds a profile whose birth date is split into year, month and day. The month is stored as
     * monthOfYear - 1, so a March birth date stores 2.
     */
    private fun profile(id: String, name: String, born: LocalDate, complete: Boolean = true) = SCEHealthProfile().apply {
        this.id = id; this.name = name; isComplete = complete; gender = SCEHealthProfile.GenderType.FEMALE
        year = born.year; month = born.monthOfYear - 1; day = born.dayOfMonth
    }

    @Test
    fun ageGroupFromTheBirthDate() {
        // Birth dates are set relative to today, so the expected ages hold on any day the test
        // runs.
        val today = LocalDate()
        // The list is saved before ScHost.start(), so the profile select screen lists these five
        // people.
        SCEHealthProfileList().apply {
            addHealthProfile(profile("a", "Ada", today.minusYears(5)))
            addHealthProfile(profile("b", "Bea", today.minusYears(17)))
            addHealthProfile(profile("c", "Cy", today.minusYears(19)))
            addHealthProfile(profile("d", "Dot", today.minusDays(70)))
            addHealthProfile(profile("e", "Eve", today.minusYears(40), complete = false))
        }.save(TestHost.context)
        val host = ScHost.start()
        // tile() opens "Check symptoms" and returns the profile select screen, which is reused for
        // each profile.
        val select = host.tile("Check symptoms")
        // 17 years still counts as a child and 19 as an adult; 70 days shows as "2 months old".
        for ((name, group, age) in listOf(Triple("Ada", SCEEncounter.AgeGroup.CHILD, "5 years old"),
                Triple("Bea", SCEEncounter.AgeGroup.CHILD, "17 years old"), Triple("Cy", SCEEncounter.AgeGroup.ADULT, "19 years old"),
                Triple("Dot", SCEEncounter.AgeGroup.CHILD, "2 months old"))) {
            select.tapRow(name, R.id.list_select_profile)
            // The name is the assertion message, so a failure shows which profile broke.
            assertEquals(name, group, host.encounter.ageGroup)
            assertEquals(name, age, host.encounter.getAgePretty())
            // Going back returns to the select screen before the next profile is tapped.
            host.back()
        }
        // An incomplete profile is completed first, in the profile modal.
        select.tapRow("Eve", R.id.list_select_profile)
        // idle() lets the modal's fragment transaction run before the fragment list is searched.
        ScHost.idle()
        assertEquals(true, host.supportFragmentManager.fragments.any { it is CCFragProfileModal })
    }

    @Test
    fun keywordSearchScoresTitlesBodyAreasKeywordsAndCategories() {
        // The host is started so that its content provider is loaded; only the provider is used
        // after that.
        val host = ScHost.start()
        val sc = host.scContentProvider!!
        // Runs the app's search over the given rows and keeps each match's text and rank, in the
        // order the search writes them.
        fun search(query: String, rows: List<CCRowData>): List<Pair<String?, Int>> {
            val out = ArrayList<CCRowData>()
            ACSearch().searchTopics(query, rows, out)
            return out.map { it.text to it.rank }
        }
        // The adult titles are reused by all of the adult queries below.
        val adult = sc.getAdultTitles()
        // A two-letter query matches no adult title.
        assertEquals(emptyList<Pair<String?, Int>>(), search("ba", adult))
        // A match on the whole title ranks 100.
        assertEquals(listOf("Rash" to 100), search("rash", adult))
        // "Cough" is the only adult title that "cou" matches, with rank 12.
        assertEquals(listOf("Cough" to 12), search("cou", adult))
        // "stomach" is not in the title, yet "Abdominal pain" is still found, with rank 6.
        assertEquals(listOf("Abdominal pain" to 6), search("stomach", adult))
        // Whole title 100 + body area 6 + keyword part 2; title part 3 + keyword part 2; keyword part 2 alone.
        assertEquals(listOf("Back pain" to 108, "Abdominal pain" to 5, "Testicle pain" to 5, "Headache" to 2,
            "Menstrual cramps" to 2, "Toothache" to 2), search("back pain", adult))
        // Parent advice also scores the category; first aid its keywords.
        assertEquals(listOf("Safe sleep" to 18, "Bedtime routines" to 9), search("sleep", sc.getPAMTitleRows()))
        // The first-aid list is read with false, and "bleed" ranks "Severe bleeding" above
        // "Nosebleed".
        assertEquals(listOf("Severe bleeding" to 9, "Nosebleed" to 3), search("bleed", sc.getFirstAidList(false)))
    }

    @Test
    fun dispositionLevelGivesTheRowColour() {
        val host = ScHost.start()
        // Values are picked on both sides of each step in scaryLevel.
        val levels = listOf(100, 85, 84, 20, 19, 18, 10)
        // Traced through the list, 100 and 85 give 70, 84 to 19 give 71, and 18 and 10 give 72.
        // The steps therefore fall between 85 and 84 and between 19 and 18.
        assertEquals(listOf(70, 70, 71, 71, 71, 72, 72), levels.map { SCESymptom().apply { level = it }.scaryLevel })

        // The adapter builds its rows from the symptoms and adds header rows, so positions count
        // the headers too.
        val adapter = CCSymptomAdapter(host.layoutInflater, host)
        adapter.setSymptoms(levels.map { l -> SCESymptom().apply { level = l; id = "q$l"; text = "Level $l" } }.toMutableList(), true)
        val list = ListView(host)
        // Each row's colour is the ColorDrawable behind its color_indicator view.
        fun colour(pos: Int) = (adapter.getView(pos, null, list)!!.findViewById<View>(R.id.color_indicator).background as ColorDrawable).color
        // The expected colours come from the app's danger, warning and success resources.
        val danger = ContextCompat.getColor(host, R.color.danger)
        val warning = ContextCompat.getColor(host, R.color.warning)
        val success = ContextCompat.getColor(host, R.color.success)
        // A header before each new colour group, coloured as its rows.
        assertEquals(listOf("Get help now if", "Level 100", "Level 85", "Get help soon if", "Level 84", "Level 20", "Level 19",
            "Care at home if", "Level 18", "Level 10"), adapter.rows.map { it.text })
        // Seven symptoms plus three headers give ten rows, and the rows with scaryLevel 70, 71 and
        // 72 come out danger, warning and success.
        assertEquals(listOf(danger, danger, danger, warning, warning, warning, warning, success, success, success), (0 until 10).map { colour(it) })
    }

    @Test
    fun triageOptionsMatchTheLevelAndTheProfile() {
        val host = ScHost.start()
        // Builds an adult encounter, lets the caller change it, and selects one symptom with the
        // given level, urgent flag and first-aid id. It then keeps the titles of the triage
        // options that apply.
        fun options(level: Int, urgent: Boolean = false, firstAid: String? = null, encounter: SCEEncounter.() -> Unit = {}): List<String?> {
            // setAge runs before encounter(), so a caller's setAge(CHILD) overrides the adult
            // default.
            val e = SCEEncounter(host).apply { setAge(SCEEncounter.AgeGroup.ADULT); encounter() }
            e.selectSymptom(SCESymptom().apply { this.level = level; id = "q"; urgent_care = urgent; first_aid_id = firstAid })
            // The triage options are copied into a new mutable list for SCETriage on each call.
            return SCETriage(host.apiContentProvider!!.getApiTriageOptions()!!.toMutableList()).getTOElementsForEncounter(e, host).map { it.title }
        }
        // At level 10 only care advice is offered, level 65 adds a doctor call, and urgent care
        // appears only with urgent = true.
        assertEquals(listOf("See care advice"), options(10))
        assertEquals(listOf("Call your doctor", "See care advice"), options(65))
        assertEquals(listOf("Call your doctor", "Find urgent care", "See care advice"), options(65, urgent = true))
        // At 100 only the 911 call is offered unless a first-aid id adds "First aid"; at 85 with
        // the other first-aid id, the call goes to Poison Control.
        assertEquals(listOf("Call 911"), options(100))
        assertEquals(listOf("Call 911", "First aid"), options(100, firstAid = "401"))
        assertEquals(listOf("Call Poison Control", "First aid"), options(85, firstAid = "402"))
        // At 19, a child encounter gets the dentist option worded for a child.
        assertEquals(listOf("Call your child's dentist", "See care advice"), options(19) { setAge(SCEEncounter.AgeGroup.CHILD) })
        // At 89 the options use the profile's name, or "your" when the profile is the user.
        assertEquals(listOf("Call Sam's doctor", "Call Sam's dentist"), options(89) { name = "Sam" })
        assertEquals(listOf("Call your doctor", "Call your dentist"), options(89) { name = "Me"; isHealthProfileIsSelf = true })

        // The selected contact's option shows once a contact is selected.
        host.ccPrefsHelper!!.setSelectedContact(SelectedContact("7", "1", "My clinic"))
        // At level 20 the contact's option sits between the doctor call and care advice; the
        // selection stays in prefs for the rest of this test.
        assertEquals(listOf("Call your doctor", "Call my contact", "See care advice"), options(20))
    }

    @Test
    fun dosageRowsPutAcetaminophenThenIbuprofenFirstAndDropPseudoephedrine() {
        val host = ScHost.start()
        val sc = host.scContentProvider!!
        // With false all five rows are kept, Acetaminophen and Ibuprofen first; with true,
        // Loratadine is left out.
        assertEquals(listOf("Acetaminophen (Tylenol)", "Ibuprofen (Advil, Motrin)", "Cetirizine (Zyrtec)",
            "Diphenhydramine (Benadryl)", "Loratadine (Claritin)"), sc.getDosageRows(false).map { it.text })
        assertEquals(listOf("Acetaminophen (Tylenol)", "Ibuprofen (Advil, Motrin)", "Cetirizine (Zyrtec)", "Diphenhydramine (Benadryl)"),
            sc.getDosageRows(true).map { it.text })
        // A newer table may list Ibuprofen first.
        putFileString(host, "sc", "dosagetableadult.json", "en-US", """{"titles":[{"id":"604","title":"Ibuprofen (Advil)"},
            {"id":"606","title":"Pseudoephedrine"},{"id":"602","title":"Cetirizine"},{"id":"601","title":"Acetaminophen (Tylenol)"}]}""")
        // Acetaminophen is still moved to the front and Ibuprofen follows it, while
        // Pseudoephedrine is dropped.
        assertEquals(listOf("Acetaminophen (Tylenol)", "Ibuprofen (Advil)", "Cetirizine"), sc.getDosageRows(false).map { it.text })
    }

    @Test
    fun careAdviceLinksEachDosageNameOnceAndListsItsTextForEmail() {
        val host = ScHost.start()
        // The children's table is replaced with a lowercase generic name and a brand name
        // containing "+", the cases the advice assertions test.
        putFileString(host, "sc", "dosagetablepeds.json", "en-US", """{"titles":[{"id":"614","title":"ibuprofen (Children's Motrin, Motrin)"},
            {"id":"615","title":"Bacitracin (Neosporin + Pain Relief)"}]}""")
        // Advice is built from a JSON object holding only text, and its adjusted text reads the
        // dosage table just written through the content provider.
        fun advice(text: String) = SCTopic_Advice(JSONObject().put("text", text), true, host.scContentProvider!!)
        // The expected link: its href names the generic from the table title, and its text is the
        // name as written in the advice.
        fun link(generic: String, name: String) = "<a href=\"dosage://$generic\">$name</a>"
        // A lowercase name, a brand inside another brand, and a name with a regex symbol.
        assertEquals("Give ${link("ibuprofen", "ibuprofen")} or ${link("ibuprofen", "Children's Motrin")}; ${link("Bacitracin", "Neosporin + Pain Relief")}",
            advice("Give ibuprofen or Children's Motrin; Neosporin + Pain Relief").getAdjustedText())
        // A list item outside a list, a stray closing tag, a "<" with no ">" and the text after the last tag.
        assertEquals("Rest<br>&bull;&nbsp;&nbsp;Fluids if 2 < 3 days", advice("Rest<li>Fluids</ul> if 2 < 3 days").adviceEmail)
    }
}
