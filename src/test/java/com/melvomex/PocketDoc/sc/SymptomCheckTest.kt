/*
 * Walks the symptom checker under Robolectric with the ScHost helpers. The browser is opened
 * either by age and gender buttons or by a stored profile, and a topic is found through the
 * picture's bodyarea links, the body-area list, the A to Z list or search. On the problem screen,
 * yes leads to what to do and no leads to related guides, and a symptom row then opens the summary
 * with its triage options. Results outside the fragments are read from Robolectric shadows:
 * toasts, the intents of started activities and the HTML last loaded into web views.
 */
package com.melvomex.PocketDoc.sc

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.melvomex.PocketDoc.HostActivity
import com.melvomex.PocketDoc.TestHost
import com.melvomex.PocketDoc.sc.ScHost.back
import com.melvomex.PocketDoc.sc.ScHost.checkSymptoms
import com.melvomex.PocketDoc.sc.ScHost.click
import com.melvomex.PocketDoc.sc.ScHost.link
import com.melvomex.PocketDoc.sc.ScHost.list
import com.melvomex.PocketDoc.sc.ScHost.page
import com.melvomex.PocketDoc.sc.ScHost.rows
import com.melvomex.PocketDoc.sc.ScHost.search
import com.melvomex.PocketDoc.sc.ScHost.tapRow
import com.melvomex.PocketDoc.sc.ScHost.text
import com.melvomex.PocketDoc.sc.ScHost.tile
import com.melvomex.PocketDoc.sc.ScHost.top
import com.melvomex.PocketDoc.sc.ScHost.web
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCFragContact
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.ccframework.fragment.mustache.CCFragCareAdvice
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.fragment.symptomchecker.CCFragProblem
import com.velvetro.ccframework.fragment.symptomchecker.CCFragProfileSelect
import com.velvetro.ccframework.fragment.symptomchecker.CCFragRelatedCareguides
import com.velvetro.ccframework.fragment.symptomchecker.CCFragSymptomBrowser
import com.velvetro.ccframework.fragment.symptomchecker.CCFragSymptomStatusOverlay
import com.velvetro.ccframework.fragment.symptomchecker.CCFragSymptomSummary
import com.velvetro.ccframework.fragment.symptomchecker.CCFragTopicList
import com.velvetro.ccframework.fragment.symptomchecker.CCFragWhatToDo
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.velvetro.ccframework.util.SelectedContact
import org.joda.time.LocalDate

/** The symptom check, from the tile menu through the browser, the problem, what to do and the summary. */
@RunWith(RobolectricTestRunner::class)
class SymptomCheckTest {

    @Test
    fun browserFindsTopicsByPictureListLettersAndWords() {
        val host = ScHost.start()
        val browser = host.checkSymptoms(R.id.btn_child, R.id.btn_female)
        assertTrue(browser is CCFragSymptomBrowser)
        // host.encounter records the age group chosen with the child button.
        assertEquals(SCEEncounter.AgeGroup.CHILD, host.encounter.ageGroup)

        // The child picture, its links naming the body areas of bodyarea1.json.
        val picture = shadowOf(browser.web(R.id.homunculus)).lastLoadDataWithBaseURL
        // The picture loads with a base URL inside the mustache homunculus/2 asset folder. The
        // "{{" check confirms that no template tag is left unrendered.
        assertEquals("file:///android_asset/config/mustache/homunculus/2/", picture.baseUrl)
        assertTrue(picture.data.contains("href=\"bodyarea://diaper\"") && !picture.data.contains("{{"))
        val area = browser.link("bodyarea://diaper", R.id.homunculus) as CCFragTopicList
        assertEquals("Diaper area", area.title)
        // Rows 0 and 2 are headings, not topics. The other body areas listed start with "Skin".
        assertEquals(listOf("Choose your child's most worrying symptom", "Diaper rash", "Or look at other body areas", "Skin", "Other symptoms"), area.rows())
        val skin = area.tapRow("Skin") as CCFragTopicList
        // subList(1, 2) skips the heading row and takes only the first topic.
        assertEquals(listOf("Diaper rash"), skin.rows().subList(1, 2))
        assertTrue(skin.tapRow("Diaper rash") is CCFragProblem)
        // The three backs leave the problem, the skin list and the diaper area list, returning to
        // the browser.
        host.back(); host.back(); host.back()

        // The body-area list, for a child.
        browser.click(R.id.ba_ui_toggle)
        // The first row is the "Body areas" heading. Tapping "Head" opens a list whose first
        // topic, after its own heading, is "Earache".
        assertEquals(listOf("Body areas", "Head", "Mouth and teeth", "Chest", "Abdomen", "Diaper area", "Arms and hands", "Legs and feet", "Skin", "Other symptoms"), browser.rows())
        assertEquals(listOf("Earache"), browser.tapRow("Head").rows().subList(1, 2))
        host.back()

        // A to Z, with a letter row before each letter.
        browser.click(R.id.frequently)
        // Letter rows C, D and E are real adapter items, so they count toward take(7).
        assertEquals(listOf("C", "Caring for a sick child", "Cough", "D", "Diaper rash", "E", "Earache"), browser.rows().take(7))
        assertTrue(browser.tapRow("Caring for a sick child") is CCFragSpecialTopic)
        host.back()

        // Words: at least three letters, or the no-results message.
        browser.search("ear")
        assertEquals(listOf("Earache"), browser.rows())
        // With "ea" the list is empty even though "ear" matched "Earache", and the message shows
        // in pre_search_msg, not in the list.
        browser.search("ea")
        assertEquals(emptyList<String>(), browser.rows())
        assertEquals("No results found", browser.text(R.id.pre_search_msg))
        browser.search("vomit")
        assertTrue(browser.tapRow("Vomiting") is CCFragProblem)
    }

    @Test
    fun yesLeadsToWhatToDoAndTheSummary() {
        val host = ScHost.start()
        val browser = host.checkSymptoms(R.id.btn_adult, R.id.btn_any)
        browser.click(R.id.frequently)
        // The adult, any-gender A to Z list is expected to hold "Rash", which opens a problem
        // screen.
        val problem = browser.tapRow("Rash") as CCFragProblem
        assertEquals("Rash", problem.title)
        assertEquals("Is this your problem?", problem.text(R.id.msg_top))
        // The "Is this your problem?" list, lst_isthis, holds exactly two rows.
        assertEquals(2, problem.list(R.id.lst_isthis).adapter.count)

        // Its pictures, each opening its image page; No has no related guides here.
        val images = problem.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(View.VISIBLE, problem.requireView().findViewById<View>(R.id.image_group).visibility)
        // The image group is visible with two pictures. Tapping the first child opens a page whose
        // HTML holds the caption and the image path.
        assertEquals(2, images.adapter!!.itemCount)
        images.getChildAt(0).performClick()
        val image = host.top()
        assertTrue(image.page().contains("Hives on the arm") && image.page().contains("sc/en-US/img301.png"))
        host.back()
        // Rash has no related guides, so No shows only a toast and stays on the problem screen.
        problem.click(R.id.btn_no)
        assertEquals("No related symptoms found", ShadowToast.getTextOfLatestToast())

        // What to do: one row a question under its level's header, coloured by level.
        problem.click(R.id.btn_yes)
        val whatToDo = host.top() as CCFragWhatToDo
        // Header rows sit at positions 0, 2 and 5, so positions 1, 3 and 6 are the first question
        // under each level.
        assertEquals(listOf("Get help now if", "Swollen face or tongue with trouble breathing", "Get help soon if",
            "Rash with a fever", "Rash spreading fast", "Care at home if", "Mild itchy rash"), whatToDo.rows(R.id.list_symptoms))
        val list = whatToDo.list(R.id.list_symptoms)
        // colour builds a row view straight from the adapter and reads the ColorDrawable of its
        // indicator. res resolves a colour resource through the activity, so the three levels map
        // to danger, warning and success.
        fun colour(pos: Int) = (list.adapter.getView(pos, null, list).findViewById<View>(R.id.color_indicator).background as ColorDrawable).color
        fun res(id: Int) = ContextCompat.getColor(host, id)
        assertEquals(listOf(res(R.color.danger), res(R.color.warning), res(R.color.success)), listOf(1, 3, 6).map { colour(it) })

        // The summary: the guide, the symptom, the recommendation and the options for its level.
        val summary = whatToDo.tapRow("Rash with a fever", R.id.list_symptoms) as CCFragSymptomSummary
        assertEquals("Rash", summary.text(R.id.careguide_name_text))
        assertEquals("Rash with a fever", summary.text(R.id.symptom_selected_text))
        assertEquals("Call your doctor within 24 hours", summary.text(R.id.recommendation_text))
        assertEquals(listOf("Call your doctor", "Find urgent care", "See care advice"), summary.rows(R.id.list_triage_options))
        // No profile was chosen, so calling the doctor only shows a toast.
        summary.tapRow("Call your doctor", R.id.list_triage_options)
        assertEquals("Choose a profile with a doctor first", ShadowToast.getTextOfLatestToast())
        assertTrue(summary.tapRow("See care advice", R.id.list_triage_options) is CCFragCareAdvice)
        host.back()

        // Share starts an activity whose intent carries another Intent in EXTRA_INTENT. That inner
        // intent is a SENDTO mailto whose URL-encoded subject decodes to "PocketDoc Re: Rash".
        summary.click(R.id.btn_share)
        val mail = shadowOf(host).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.dataString!!, mail.dataString!!.startsWith("mailto:?subject=PocketDoc%20Re%3A%20Rash&body="))
        summary.click(R.id.btn_main_menu)
        assertTrue(host.top() is CCFragTileMenu)
    }

    @Test
    fun aStoredProfileIsCheckedAndCallsItsDoctor() {
        // The birth date is 30 years before today, with the month stored zero-based (monthOfYear -
        // 1), so the overlay reads "30 years old". The only provider is a primary care doctor,
        // which makes the doctor call dial 5550101 and the dentist option show a toast.
        val profile = SCEHealthProfile().apply {
            id = "p1"; name = "Sam"; isComplete = true; gender = SCEHealthProfile.GenderType.MALE
            val born = LocalDate().minusYears(30)
            year = born.year; month = born.monthOfYear - 1; day = born.dayOfMonth
            addProvider(SCEProvider().apply { name = "Dr Lee"; phone = "5550101"; type = SCEProvider.ProviderType.PRIMARYCARE })
        }
        // The profile list is saved before ScHost.start, so the selection screen lists "Sam" in
        // list_select_profile.
        SCEHealthProfileList().apply { addHealthProfile(profile) }.save(TestHost.context)
        val host = ScHost.start()
        val select = host.tile("Check symptoms")
        // Tapping the profile goes straight to the browser without any age or gender buttons. The
        // picture's body carries class "male" from the profile's gender.
        val browser = select.tapRow("Sam", R.id.list_select_profile)
        assertTrue(browser is CCFragSymptomBrowser)
        assertTrue(browser.page(R.id.homunculus).contains("<body class=\"male\">"))

        // The status overlay from the right button.
        host.findViewById<TextView>(R.id.right_nav).performClick()
        ScHost.idle()
        val overlay = host.supportFragmentManager.findFragmentByTag("PRESENT_OVERLAY") as CCFragSymptomStatusOverlay
        assertEquals(listOf("Sam", "30 years old", "Male", "Step 1 of 3", "Choose a care guide"),
            listOf(R.id.user_identity, R.id.user_age, R.id.user_gender, R.id.step_indicator_text, R.id.recommendation_text).map { overlay.text(it) })
        // Choosing another profile returns to profile selection, and tapping "Sam" there gives a
        // new browser.
        overlay.click(R.id.btn_select_another_profile)
        assertTrue(host.top() is CCFragProfileSelect)

        val again = host.top().tapRow("Sam", R.id.list_select_profile)
        // A male's body area shows the topics for males and for both.
        again.click(R.id.ba_ui_toggle)
        val abdomen = again.tapRow("Abdomen").rows()
        // The abdomen rows are the failure message, so a failed check shows what the list held.
        assertTrue(abdomen.toString(), abdomen.contains("Testicle pain") && !abdomen.contains("Menstrual cramps"))
        host.back()
        again.click(R.id.frequently)
        // Yes on Toothache opens what to do. Its swollen-face symptom opens a summary with doctor
        // and dentist options, each named after the profile.
        again.tapRow("Toothache").click(R.id.btn_yes)
        val summary = host.top().tapRow("Face is swollen and there is a fever", R.id.list_symptoms)
        assertEquals(listOf("Call Sam's doctor", "Call Sam's dentist"), summary.rows(R.id.list_triage_options))
        summary.tapRow("Call Sam's doctor", R.id.list_triage_options)
        // The dial intent's data is "tel:" followed by the stored provider's phone number.
        assertEquals("tel:5550101", shadowOf(host).nextStartedActivity.dataString)
        summary.tapRow("Call Sam's dentist", R.id.list_triage_options)
        assertEquals("Sam has no dentist stored", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun summaryCallsAndOpensFirstAidAndTheSelectedContact() {
        val host = ScHost.start()
        // A selected contact is stored through the activity's prefs helper before the check. The
        // fever summary then offers "Call my contact".
        host.ccPrefsHelper!!.setSelectedContact(SelectedContact("7", "1", "My clinic"))
        val browser = host.checkSymptoms(R.id.btn_adult, R.id.btn_male)
        browser.click(R.id.frequently)
        browser.tapRow("Cough").click(R.id.btn_yes)
        val whatToDo = host.top()
        val choking = whatToDo.tapRow("Choking on food and can't breathe", R.id.list_symptoms)
        // This symptom's options are only "Call 911" and "First aid". Call 911 starts a tel:911
        // activity, and First aid opens a special topic.
        assertEquals(listOf("Call 911", "First aid"), choking.rows(R.id.list_triage_options))
        choking.tapRow("Call 911", R.id.list_triage_options)
        assertEquals("tel:911", shadowOf(host).nextStartedActivity.dataString)
        val firstAid = choking.tapRow("First aid", R.id.list_triage_options) as CCFragSpecialTopic
        assertTrue(firstAid.page().contains("give quick upward thrusts"))
        // The two backs leave the first aid page and the choking summary, returning to what to do.
        host.back(); host.back()

        val fever = whatToDo.tapRow("Fever over 103 F (39.4 C)", R.id.list_symptoms)
        assertEquals(listOf("Call your doctor", "Call my contact", "See care advice"), fever.rows(R.id.list_triage_options))
        // "Call my contact" opens the contact screen instead of starting a dial intent.
        assertTrue(fever.tapRow("Call my contact", R.id.list_triage_options) is CCFragContact)
    }

    @Test
    fun noLeadsToRelatedGuidesAndSkipToCareAdviceWithDosages() {
        val host = ScHost.start()
        val browser = host.checkSymptoms(R.id.btn_adult, R.id.btn_any)
        browser.click(R.id.frequently)
        val headache = browser.tapRow("Headache")
        // No on Headache opens the related guides list, which holds Fever and Toothache.
        headache.click(R.id.btn_no)
        val related = host.top() as CCFragRelatedCareguides
        assertEquals(listOf("Fever", "Toothache"), related.rows())
        val fever = related.tapRow("Fever") as CCFragProblem
        assertEquals("Fever", fever.title)

        // The causes button opens a page explaining fever, and back returns to the fever problem.
        fever.click(R.id.btn_causes)
        assertTrue(host.top().page().contains("the body's normal way of fighting an infection"))
        host.back()

        // Skip goes past what to do straight to care advice, whose HTML links each drug with a
        // dosage: URL.
        fever.click(R.id.btn_skip)
        val advice = host.top() as CCFragCareAdvice
        val page = advice.page()
        assertTrue(page, page.contains("Care advice for Fever") && page.contains("<a href=\"dosage://Acetaminophen\">Acetaminophen</a>"))
        // Following the dosage link opens a special topic titled with the drug name alone.
        val dosage = advice.link("dosage://Acetaminophen") as CCFragSpecialTopic
        assertEquals("Acetaminophen", dosage.title)
        assertTrue(dosage.page().contains("500 to 1000 mg every 6 hours"))
        host.back()
        advice.link("contentlink://menu")
        assertTrue(host.top() is CCFragTileMenu)
    }
}
