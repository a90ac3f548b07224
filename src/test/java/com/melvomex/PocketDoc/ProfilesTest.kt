/*
 * Drives the app under Robolectric from a started HostActivity, tapping tiles, buttons, list rows
 * and dialog buttons as a user would, then checks what was saved by reloading the health profiles
 * from storage. Every test calls start(), which writes the start-up flags and goes through
 * TestHost, so the tile menu is on screen. The tap helpers idle the main looper afterwards, so
 * fragment transactions and dialogs have run before the next step looks for them. Contact picking,
 * permission grants and the legacy database are faked in place, through Robolectric shadows and a
 * database file written before start.
 */
package com.melvomex.PocketDoc

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCFragCreatePharmacy
import com.velvetro.ccframework.fragment.CCFragCreateProvider
import com.velvetro.ccframework.fragment.CCFragDoctorsSpecialists
import com.velvetro.ccframework.fragment.CCFragMedEdit
import com.velvetro.ccframework.fragment.CCFragMedsAllergies
import com.velvetro.ccframework.fragment.CCFragMedsRoot
import com.velvetro.ccframework.fragment.CCFragPharmacy
import com.velvetro.ccframework.fragment.CCFragProfile
import com.velvetro.ccframework.fragment.CCFragProfileList
import com.velvetro.ccframework.fragment.CCFragProfileModal
import com.velvetro.ccframework.fragment.onboarding.CCAppOnboardingFragment
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboardingPage
import com.velvetro.ccframework.fragment.symptomchecker.CCFragDosageTableList
import com.velvetro.ccframework.fragment.symptomchecker.CCFragProfileSelect
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The jobs of health profiles, medications, pharmacy, doctors and onboarding, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {

    /**
     * Runs everything already posted to the main looper. Fragment commits, dialogs and click
     * handlers only take effect after this.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * The flags are committed before TestHost.start(), so the app reads them at launch. The test
     * for onboarding overlays shows that true lets the Medications overlay appear and that its
     * don't-show button writes false.
     */
    private fun start(showMedsOnboarding: Boolean = false): HostActivity {
        // Disclaimer true with FirstLaunch false is the pair that StartTest shows puts the tile
        // menu on screen at once. commit() writes synchronously, so nothing is still pending when
        // the app starts.
        TestHost.prefs().edit().putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false)
            .putBoolean("ModMDontShow", showMedsOnboarding).commit()
        return TestHost.start()
    }

    private fun HostActivity.tile(title: String) = TestHost.tapTile(this, title)

    /**
     * Takes the last matching fragment in the manager's list, which the tests use as the one shown
     * most recently. last() throws when no fragment of type T is present, and that fails the test
     * at once.
     */
    private inline fun <reified T : Fragment> HostActivity.top(): T =
        supportFragmentManager.fragments.filterIsInstance<T>().last()

    /**
     * Idles after the click, so a screen or dialog opened by it can be found on the next line.
     */
    private fun Fragment.click(id: Int) { requireView().findViewById<View>(id).performClick(); idle() }
    /**
     * Does not idle. Typed text is only read when a later click such as save runs.
     */
    private fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)
    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun Fragment.row(id: Int, position: Int) {
        // Passes a null view and id 0, so the list's item listener can rely only on the position.
        requireView().findViewById<ListView>(id).performItemClick(null, position, 0); idle()
    }
    /**
     * Gives 0 when the list has no adapter yet, as well as when it is empty.
     */
    private fun Fragment.rows(id: Int) = requireView().findViewById<ListView>(id).adapter?.count ?: 0

    private fun pickDate(year: Int, month: Int, day: Int) {
        // Casts the most recent dialog. If the tapped field opened anything else, this throws a
        // ClassCastException.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Year, month and day go to the picker exactly as passed. The month is zero-based, as in
        // DatePickerDialog.
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Presses the positive button of the latest MaterialDialog, the confirmation that removals ask
     * for.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        idle()
    }

    /**
     * Clicks a view inside the latest dialog by id. The tests use btn1 and btn2 of the choice
     * dialogs opened from the pharmacy, doctor and dentist buttons.
     */
    private fun dialogButton(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Builds a fresh list and loads it from storage on each call, so assertions see what was
     * persisted, not what a screen holds.
     */
    private fun profiles() = SCEHealthProfileList().apply { load(TestHost.context) }

    @Test
    fun healthProfileIsCreatedEditedAndRemoved() {
        val host = start()
        host.tile("Health profiles")
        host.top<CCFragProfileList>().click(R.id.btn_add)

        val form = host.top<CCFragProfile>()
        form.type(R.id.name_edit, "Ann")
        form.click(R.id.date_of_birth)
        pickDate(1990, 4, 9)
        form.click(R.id.female_button)
        // Marking the profile as primary is what makes isSelf true in the saved record.
        form.click(R.id.set_primary_edit)
        form.click(R.id.btn_save)

        // single() also asserts that exactly one profile exists after the first save.
        val saved = profiles().profiles.single()
        assertEquals("Ann", saved.name)
        // The month passed to pickDate appears unchanged in the stored string: 4 becomes 04,
        // giving 1990--04--09.
        assertEquals("1990--04--09", saved.birthdate)
        assertEquals("Female", saved.gender.toString())
        assertTrue(saved.isSelf && saved.isComplete)
        // After the first save the form stays open and switches to editing: the remove button
        // shows and the title becomes the health profile title.
        assertEquals(View.VISIBLE, form.requireView().findViewById<View>(R.id.btn_remove_profile).visibility)
        assertEquals(host.getString(R.string.title_health_profile), host.findViewById<TextView>(R.id.center_nav).text.toString())

        // Back returns to the profile list. Tapping its only row opens the form again, filled from
        // the saved profile.
        host.onBackPressed(); idle()
        val list = host.top<CCFragProfileList>()
        assertEquals(1, list.rows(R.id.list))
        list.row(R.id.list, 0)
        val edit = host.top<CCFragProfile>()
        assertEquals("Ann", edit.text(R.id.name_edit))
        edit.type(R.id.name_edit, "Anna")
        edit.click(R.id.male_button)
        edit.click(R.id.btn_save)
        assertEquals("Anna", profiles().profiles.single().name)
        assertEquals("Male", profiles().profiles.single().gender.toString())

        // Removal waits for the confirmation dialog. Once confirmed, storage and the list both
        // drop to zero rows.
        edit.click(R.id.btn_remove_profile)
        confirm()
        assertEquals(0, profiles().size())
        assertEquals(0, host.top<CCFragProfileList>().rows(R.id.list))
    }

    @Test
    fun medicationsOfAProfileMadeInTheModal() {
        val host = start()
        host.tile("Medications")
        val root = host.top<CCFragMedsRoot>()
        // A profile can be made from the Medications screen through the modal form instead of the
        // profile list. Its save also refreshes the root's list.
        root.click(R.id.btn_create_profile)
        val modal = host.top<CCFragProfileModal>()
        modal.type(R.id.name_edit, "Ben")
        modal.click(R.id.date_of_birth)
        pickDate(2015, 0, 20)
        modal.click(R.id.any_button)
        modal.click(R.id.btn_save)
        assertEquals("Ben", profiles().profiles.single().name)
        assertEquals(1, root.rows(R.id.list))

        root.row(R.id.list, 0)
        val meds = host.top<CCFragMedsAllergies>()
        meds.type(R.id.edit_allergies, "Peanuts")
        // The allergies typed are already persisted by the time the add-medication button has been
        // tapped.
        meds.click(R.id.btn_add_med)
        assertEquals("Peanuts", profiles().profiles.single().allergies)

        // The add button opens a blank medication editor for the profile chosen on the root
        // screen.
        val editor = host.top<CCFragMedEdit>()
        editor.type(R.id.edittext_meds_name, "Ibuprofen")
        editor.type(R.id.edittext_dosage, "1 tablet")
        editor.type(R.id.edittext_strength, "200 mg")
        editor.type(R.id.edittext_frequency_route, "Twice a day")
        editor.type(R.id.edittext_rx_number, "RX-1")
        editor.type(R.id.edittext_notes, "With food")
        editor.click(R.id.btn_save)
        val med = profiles().profiles.single().medications.single()
        // Each of the six fields is checked in form order, from name to notes.
        assertEquals(listOf("Ibuprofen", "1 tablet", "200 mg", "Twice a day", "RX-1", "With food"),
            listOf(med.name, med.dosage, med.strength, med.frequency, med.rx_number, med.notes))

        // Back shows the medications list with the saved entry. Tapping it opens the editor filled
        // with that medication.
        host.onBackPressed(); idle()
        val back = host.top<CCFragMedsAllergies>()
        assertEquals(1, back.rows(R.id.list_meds))
        back.row(R.id.list_meds, 0)
        val again = host.top<CCFragMedEdit>()
        assertEquals("Ibuprofen", again.text(R.id.edittext_meds_name))
        again.type(R.id.edittext_dosage, "2 tablets")
        again.click(R.id.btn_save)
        assertEquals("2 tablets", profiles().profiles.single().medications.single().dosage)

        // As with profiles, removing a medication needs the confirmation. Afterwards the profile
        // keeps zero medications and the list is empty.
        again.click(R.id.btn_remove_med)
        confirm()
        assertEquals(0, profiles().profiles.single().medications.size)
        assertEquals(0, host.top<CCFragMedsAllergies>().rows(R.id.list_meds))
    }

    /** The device's contacts as the picker returns them: one contact with one number. */
    private fun pickContact(host: HostActivity, name: String, number: String, askFirst: Boolean = false) {
        // The shadow application decides whether checkSelfPermission reports READ_CONTACTS as
        // granted.
        val app = shadowOf(TestHost.context as Application)
        // Granting up front means the app finds the permission already granted and needs no
        // request before picking.
        if (!askFirst) app.grantPermissions(Manifest.permission.READ_CONTACTS)
        // In the choice dialog that a provider or pharmacy button shows while none is set, btn1
        // starts the contact pick.
        dialogButton(R.id.btn1)
        // With askFirst, the test checks that the app requested READ_CONTACTS alone. It then
        // grants it and hands the result back the way the system would.
        if (askFirst) {
            val asked = shadowOf(host).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions.toList())
            app.grantPermissions(Manifest.permission.READ_CONTACTS)
            host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            idle()
        }
        // Takes the activity the app started for a result. It must be a pick of a contact.
        val pick = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The contact id 7 in this URI matches the _ID in the row below, so the app's lookup by
        // the returned URI finds that row.
        val contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")
        val resolver = shadowOf(host.contentResolver)
        // CursorLoader watches the cursor it loads, which Robolectric's RoboCursor does not support.
        resolver.setCursor(contact, object : RoboCursor() {
            override fun registerContentObserver(observer: ContentObserver?) {}
        }.apply {
            setColumnNames(listOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER))
            // HAS_PHONE_NUMBER set to "1" leads the app on to query the phone numbers. The single
            // row there gives the number that is saved.
            setResults(arrayOf(arrayOf<Any>("7", name, "1")))
        })
        resolver.setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, RoboCursor().apply {
            setColumnNames(listOf(ContactsContract.CommonDataKinds.Phone.NUMBER))
            setResults(arrayOf(arrayOf<Any>(number)))
        })
        // Returns the picked contact's URI as the activity result, so the app reads both cursors
        // set up above.
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(contact))
        idle()
    }

    /**
     * Takes the next started activity and returns its data, such as tel:555-0101. Each call
     * consumes one started activity.
     */
    private fun dialled(host: HostActivity) = shadowOf(host).nextStartedActivity.data.toString()

    @Test
    fun medsRootOpensDosageTablesAndPharmacyIsPickedCalledRemovedAndCreated() {
        val host = start()
        host.tile("Medications")
        // Both dosage buttons replace the content frame with the dosage table list. Back returns
        // to the root before the next one.
        for (table in listOf(R.id.dosage_adult, R.id.dosage_child)) {
            host.top<CCFragMedsRoot>().click(table)
            assertTrue(host.supportFragmentManager.findFragmentById(R.id.content_frame) is CCFragDosageTableList)
            host.onBackPressed(); idle()
        }
        host.top<CCFragMedsRoot>().click(R.id.pharmacy)
        val pharmacy = host.top<CCFragPharmacy>()

        // With no pharmacy set yet, btn1 of the dialog picks the pharmacy from contacts.
        pharmacy.click(R.id.btn_pharmacy)
        pickContact(host, "Corner Pharmacy", "555-0101")
        assertEquals("Corner Pharmacy", host.getPharmacy()?.name)
        // The same pharmacy fragment shows the new name, so the screen refreshes in place without
        // being reopened.
        assertEquals("Corner Pharmacy", pharmacy.text(R.id.pharmacy_name))

        // Once a pharmacy is set, the dialog's btn1 dials its number and btn2 removes it.
        pharmacy.click(R.id.btn_pharmacy)
        dialogButton(R.id.btn1)
        assertEquals("tel:555-0101", dialled(host))

        pharmacy.click(R.id.btn_pharmacy)
        dialogButton(R.id.btn2)
        assertEquals(null, host.getPharmacy())

        // With no pharmacy again, btn2 opens the form for creating one by hand.
        pharmacy.click(R.id.btn_pharmacy)
        dialogButton(R.id.btn2)
        val create = host.top<CCFragCreatePharmacy>()
        create.type(R.id.edit_name, "Main St Pharmacy")
        create.type(R.id.edit_phone, "5550102")
        create.click(R.id.btn_save_contact)
        assertEquals("Main St Pharmacy", host.getPharmacy()?.name)
        assertEquals("Main St Pharmacy", host.top<CCFragPharmacy>().text(R.id.pharmacy_name))
    }

    @Test
    fun doctorAndDentistOfAProfileArePickedCreatedCalledAndRemoved() {
        val host = start()
        host.tile("Health profiles")
        host.top<CCFragProfileList>().click(R.id.btn_add)
        val form = host.top<CCFragProfile>()
        form.type(R.id.name_edit, "Dee")
        form.click(R.id.date_of_birth)
        pickDate(1980, 1, 2)
        form.click(R.id.male_button)
        form.click(R.id.btn_save)
        // The doctors and dentists screen is reached from the saved profile's own form.
        form.click(R.id.doctors_and_dentists)
        val doctors = host.top<CCFragDoctorsSpecialists>()

        doctors.click(R.id.btn_doctor)
        // askFirst is true here, so the test first checks the permission request and then hands
        // its result back.
        pickContact(host, "Dr. Lee", "555-0103", askFirst = true)
        assertEquals("Dr. Lee", doctors.text(R.id.doctor_name))

        doctors.click(R.id.btn_dentist)
        dialogButton(R.id.btn2)
        val create = host.top<CCFragCreateProvider>()
        create.type(R.id.edit_name, "Dr. Tooth")
        create.type(R.id.edit_phone, "5550104")
        create.click(R.id.btn_save_contact)
        val providers = profiles().profiles.single().providers
        // The phone typed as 5550104 is stored as 555-0104. Providers are kept in the order they
        // were added, primary care before dentist.
        assertEquals(listOf("PrimaryCare:Dr. Lee:555-0103", "Dentist:Dr. Tooth:555-0104"),
            providers.map { "${it.type}:${it.name}:${it.phone}" })
        val back = host.top<CCFragDoctorsSpecialists>()
        assertEquals("Dr. Tooth", back.text(R.id.dentist_name))

        back.click(R.id.btn_dentist)
        dialogButton(R.id.btn1)
        assertEquals("tel:555-0104", dialled(host))

        back.click(R.id.btn_doctor)
        // Removing the doctor leaves only the dentist and puts the select-contact label back in
        // the doctor's name field.
        dialogButton(R.id.btn2)
        assertEquals(listOf("Dentist"), profiles().profiles.single().providers.map { it.type.toString() })
        assertEquals(host.getString(R.string.label_select_contact), back.text(R.id.doctor_name))
    }

    /**
     * The onboarding fragment's root view is the ViewPager itself.
     */
    private fun HostActivity.pager() = top<CCFragModularOnboarding>().requireView() as ViewPager
    /**
     * The pager keeps neighbouring pages alive as child fragments, so the one shown is the page
     * whose idx argument equals the current item.
     */
    private fun HostActivity.page() = top<CCFragModularOnboarding>().childFragmentManager.fragments.filterIsInstance<CCFragModularOnboardingPage>()
        .last { it.arguments?.getInt("idx") == pager().currentItem }
    /**
     * Pairs the page count with the current page's title, for example 3 to "Medications".
     */
    private fun HostActivity.pages() = pager().adapter!!.count to page().text(R.id.title)

    @Test
    fun moduleOnboardingOverlaysShowUntilDontShowAgain() {
        val host = start(showMedsOnboarding = true)
        host.tile("Medications")
        // Because start() was passed true, opening Medications shows its three-page overlay first.
        assertEquals(3 to "Medications", host.pages())
        host.page().click(R.id.btn_next)
        host.page().click(R.id.btn_next)
        val last = host.page()
        assertEquals("Your pharmacy", last.text(R.id.title))
        // The okay button is checked on the last page, which here is the third one.
        assertEquals(View.VISIBLE, last.requireView().findViewById<View>(R.id.btn_okay).visibility)
        // Don't show again writes ModMDontShow as false at once, before the overlay is closed.
        last.click(R.id.btn_dont_show)
        assertEquals(false, TestHost.prefs().getBoolean("ModMDontShow", true))
        last.click(R.id.btn_okay)
        assertTrue(host.supportFragmentManager.fragments.none { it is CCFragModularOnboarding })

        // The question button on the Medications screen still opens the overlay after the opt-out,
        // with all three pages.
        host.findViewById<View>(R.id.right_nav).performClick(); idle()
        assertEquals(3, host.pages().first)
        host.onBackPressed(); idle()
        host.popToRoot(); idle()
        host.tile("Medications")
        // Reopening Medications from the root now shows no overlay.
        assertTrue(host.supportFragmentManager.fragments.none { it is CCFragModularOnboarding })

        host.popToRoot(); idle()
        host.tile("Parent advice")
        // The Parent advice and Check symptoms tiles have overlays of two pages each. These come
        // up even though only the Medications flag was passed to start().
        assertEquals(2 to "Parent advice", host.pages())
        host.onBackPressed(); idle()
        host.popToRoot(); idle()
        host.tile("Check symptoms")
        assertEquals(2 to "Check symptoms", host.pages())
    }

    @Test
    fun appOnboardingPagerOpensFromTheQuestionButton() {
        val host = start()
        host.findViewById<View>(R.id.right_nav).performClick(); idle()
        val pager = host.top<CCAppOnboardingFragment>()
        assertEquals("Welcome to PocketDoc", pager.text(R.id.title_text))
        pager.click(R.id.close)
        assertTrue(host.supportFragmentManager.fragments.none { it is CCAppOnboardingFragment })
    }

    /** The legacy database as the old app left it (schema version 15). */
    private fun legacyDb(vararg people: Pair<String, List<String>>) {
        // The databases directory may not exist in a fresh test app, so it is created before the
        // file is opened.
        val file = TestHost.context.getDatabasePath("selfcare.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("create table if not exists person (perid integer primary key autoincrement, pername text not null, perallergy text, pernotes text)")
            db.execSQL("create table if not exists medication ( medid integer primary key autoincrement, medperid integer not null, medname text not null, meddosage text, medstrength text, medfrequency text, medrxnumber text, medpharmaph text, mednotes text )")
            db.version = 15
            for ((name, meds) in people) {
                // The id that insert returns becomes medperid, tying each medication to its
                // person. Every person gets Latex as allergy.
                val id = db.insert("person", null, ContentValues().apply { put("pername", name); put("perallergy", "Latex") })
                for (med in meds) db.insert("medication", null, ContentValues().apply {
                    put("medperid", id); put("medname", med); put("meddosage", "1 dose"); put("medstrength", "5 mg")
                    put("medfrequency", "Daily"); put("medrxnumber", "RX-9"); put("medpharmaph", "5550199"); put("mednotes", "Note")
                })
            }
        }
    }

    @Test
    fun legacyImportRunsOnceAndItsProfileIsCompletedInTheSymptomCheckModal() {
        // Written false before start, the value that the Medications flag takes once its overlay
        // is turned off.
        TestHost.prefs().edit().putBoolean("ModSCDontShow", false).commit()
        // Cara has two medications and Dan none. Only Cara comes out of the import.
        legacyDb("Cara" to listOf("Aspirin", "Insulin"), "Dan" to emptyList())
        var host = start()
        // The app records the finished import in hasRunMedImport.
        assertEquals(true, TestHost.prefs().getBoolean("hasRunMedImport", false))
        val cara = profiles().profiles.single()
        assertEquals("Cara", cara.name)
        assertEquals(listOf("Aspirin", "Insulin"), cara.medications.map { it.name })

        // A second start with a new row in the legacy file imports nothing: only Cara is listed.
        legacyDb("Eve" to listOf("Zinc"))
        host = start()
        assertEquals(listOf("Cara"), profiles().profiles.map { it.name })

        host.tile("Check symptoms")
        val select = host.top<CCFragProfileSelect>()
        // Tapping the imported profile in the selection list opens the modal filled with its name,
        // to be completed.
        select.requireView().findViewById<AdapterView<*>>(R.id.list_select_profile).performItemClick(null, 0, 0); idle()
        val modal = host.top<CCFragProfileModal>()
        assertEquals("Cara", modal.text(R.id.name_edit))
        modal.type(R.id.name_edit, "Cara Lee")
        modal.click(R.id.date_of_birth)
        pickDate(1950, 6, 1)
        modal.click(R.id.female_button)
        modal.click(R.id.btn_save)
        val done = profiles().profiles.single()
        assertTrue(done.isComplete)
        assertEquals("1950--06--01", done.birthdate)
        assertEquals("Cara Lee", done.name)
        // Completing the profile keeps both imported medications and closes the modal.
        assertEquals(2, done.medications.size)
        assertTrue(host.supportFragmentManager.fragments.none { it is CCFragProfileModal })
    }

    @Test
    fun anIncompleteProfileRemovedInTheModalLeavesTheSymptomCheckList() {
        TestHost.prefs().edit().putBoolean("ModSCDontShow", false).commit()
        legacyDb("Cara" to listOf("Aspirin"))
        val host = start()
        host.tile("Check symptoms")
        val list = host.top<CCFragProfileSelect>().requireView().findViewById<AdapterView<*>>(R.id.list_select_profile)
        list.performItemClick(null, 0, 0); idle()
        // Removal in this modal takes effect without a confirm step. The selection list's adapter,
        // held from before, drops to zero rows.
        host.top<CCFragProfileModal>().click(R.id.btn_remove_profile)
        assertEquals(0, profiles().size())
        assertEquals(0, list.adapter.count)
    }
}
