/*
 * Robolectric tests of health profiles, medications, the saved pharmacy, providers and the
 * one-time import from a legacy SQLite database. Each test starts the host through start(), which
 * commits launch flags first. The tests then drive the screens by view id and check both the UI
 * and what was saved, reading profiles back through a fresh SCEHealthProfileList load. legacyDb
 * builds the old database before the host starts, and the import's results are checked right after
 * startup.
 */
package com.melvomex.PocketDoc

import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCFragMedEdit
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEPharmacy
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

/** The rules the profile, medication, pharmacy, provider and import jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ProfilesRulesTest {

    /**
     * Runs the main looper's posted work so that clicks take effect before the checks.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Commits the launch flags, with ModMDontShow false, before starting a host.
     */
    private fun start(): HostActivity {
        TestHost.prefs().edit().putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false)
            .putBoolean("ModMDontShow", false).commit()
        return TestHost.start()
    }

    private fun HostActivity.tile(title: String) = TestHost.tapTile(this, title)

    /**
     * Each click idles the looper so the resulting screen or save is in place.
     */
    private fun HostActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun HostActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun HostActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * A fresh list loaded from storage, so the checks see what was saved rather than in-memory
     * state.
     */
    private fun profiles() = SCEHealthProfileList().apply { load(TestHost.context) }

    /**
     * Passes the month zero-based, January as 0, since that is how formatAndSetBirthdate takes it.
     */
    private fun profile(born: LocalDate) = SCEHealthProfile().apply {
        formatAndSetBirthdate(born.year, born.monthValue - 1, born.dayOfMonth)
    }

    @Test
    fun profileIsSavedOnlyCompleteAndItsAgeCountsFromTheZeroBasedMonth() {
        val host = start()
        host.tile("Health profiles")
        host.click(R.id.btn_add)
        host.type(R.id.name_edit, "Fay")
        host.click(R.id.btn_save)
        // With only a name entered, the birth date and gender warnings show.
        assertEquals(listOf(false, true, true), listOf(R.id.name_warning, R.id.date_of_birth_warning, R.id.gender_warning).map { host.shown(it) })
        host.type(R.id.name_edit, "   ")
        host.click(R.id.any_button)
        host.click(R.id.btn_save)
        // A blank name counts as missing, while choosing any gender clears its warning.
        assertEquals(listOf(true, true, false), listOf(R.id.name_warning, R.id.date_of_birth_warning, R.id.gender_warning).map { host.shown(it) })
        // Neither incomplete attempt stored a profile.
        assertEquals(0, profiles().size())

        val today = LocalDate.now()
        // The month number is stored as passed, so 4 becomes 04; the ages below come out exact
        // only because profile() passes zero-based months.
        assertEquals("2020--04--09", SCEHealthProfile().apply { formatAndSetBirthdate(2020, 4, 9) }.birthdate)
        assertEquals(30, profile(today.minusYears(30)).ageInYears)
        // Exactly 30 years back gives 30; one day later the birthday has not come yet, so the age
        // is 29.
        assertEquals(29, profile(today.minusYears(30).plusDays(1)).ageInYears)
        // Age in days is not the raw count: 800 days reads as 730 and a newborn as 1, as asserted.
        assertEquals(listOf(730, 30, 7, 1), listOf(800L, 45L, 10L, 0L).map { profile(today.minusDays(it)).ageInDays })

        val list = SCEHealthProfileList()
        val me = SCEHealthProfile().apply { id = "A"; isSelf = true }
        list.addHealthProfile(me)
        list.addHealthProfile(SCEHealthProfile().apply { id = "B"; isSelf = true })
        // Adding a second self profile clears the flag on the first, so at most one profile is
        // self.
        assertFalse(me.isSelf)
    }

    @Test
    fun aNewMedicationSavedTwiceStaysOneEntry() {
        // Stores one complete profile before the host starts, so the medications list has a row to
        // open.
        SCEHealthProfileList().apply {
            addHealthProfile(profile(LocalDate.of(1970, 3, 3)).apply { id = "P1"; name = "Gus"; isComplete = true })
            save(TestHost.context)
        }
        val host = start()
        host.tile("Medications")
        host.findViewById<android.widget.ListView>(R.id.list).performItemClick(null, 0, 0); idle()
        host.click(R.id.btn_add_med)
        host.click(R.id.btn_save)
        // Saving without a name only shows a toast.
        assertEquals(host.getString(R.string.toast_please_enter_med_name), ShadowToast.getTextOfLatestToast())
        host.type(R.id.edittext_meds_name, "Zinc")
        host.click(R.id.btn_save)
        host.type(R.id.edittext_dosage, "2 drops")
        // The second save updates the medication the first save made rather than adding another.
        host.click(R.id.btn_save)
        val med = profiles().profiles.single().medications.single()
        assertEquals("Zinc" to "2 drops", med.name to med.dosage)

        host.click(R.id.btn_call_pharmacy)
        // Calling a pharmacy before one is stored only shows a toast.
        assertEquals(host.getString(R.string.toast_store_a_pharmacy), ShadowToast.getTextOfLatestToast())
        host.savePharmacy(SCEPharmacy().apply { name = "Elm Pharmacy"; phone = "5550105" })
        host.click(R.id.btn_call_pharmacy)
        assertEquals("tel:5550105", shadowOf(host).nextStartedActivity.data.toString())
        // The dial leaves the medication editor on top of the fragment stack.
        assertTrue(host.supportFragmentManager.fragments.last() is CCFragMedEdit)
    }

    @Test
    fun pharmacyAndProvidersAreSavedOnePerKindAndDeletedAndAContactsDenialPicksNothing() {
        val host = start()
        assertNull(host.getPharmacy())
        host.savePharmacy(SCEPharmacy().apply { name = "Oak Pharmacy"; phone = "5550106" })
        assertEquals("Oak Pharmacy", host.getPharmacy()?.name)
        // savePharmacy writes userdata/pharmacy.json under the files directory.
        assertEquals("5550106", JSONObject(TestHost.context.filesDir.resolve("userdata/pharmacy.json").readText()).getString("phone"))
        host.deletePharmacy()
        assertNull(host.getPharmacy())

        host.tile("Medications")
        host.click(R.id.pharmacy)
        host.click(R.id.btn_pharmacy)
        // The dialog's first button leads to the permission request read below.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn1).performClick(); idle()
        val asked = shadowOf(host).lastRequestedPermission
        // The denial is fed back as the system would report it.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(host.getString(R.string.permission_readcontacts_neverask), ShadowToast.getTextOfLatestToast())
        // Drains every started activity; none of them may be a contact pick.
        assertTrue(generateSequence { shadowOf(host).nextStartedActivity }.none { it.action == Intent.ACTION_PICK })

        val p = profile(LocalDate.of(1980, 1, 1))
        fun provider(type: SCEProvider.ProviderType, name: String) = SCEProvider().also { it.type = type; it.name = name; it.phone = "1" }
        p.addProvider(provider(SCEProvider.ProviderType.DENTIST, "Old dentist"))
        p.addProvider(provider(SCEProvider.ProviderType.PRIMARYCARE, "Doctor"))
        p.addProvider(provider(SCEProvider.ProviderType.DENTIST, "New dentist"))
        // One provider per type: the new dentist takes the old one's place at the front.
        assertEquals(listOf("New dentist", "Doctor"), p.providers.map { it.name })
        // Removal matches by type only, so the dentist entry goes whatever its name.
        p.removeProvider(provider(SCEProvider.ProviderType.DENTIST, "anyone"))
        assertEquals(listOf("Doctor"), p.providers.map { it.name })
        // The providers survive a JSON round trip.
        val back = SCEHealthProfile(p.toJSON())
        assertEquals(SCEProvider.ProviderType.PRIMARYCARE, back.getProvider(SCEProvider.ProviderType.PRIMARYCARE)?.type)
        assertNull(back.getProvider(SCEProvider.ProviderType.DENTIST))
    }

    /**
     * Creates selfcare.db at the app's database path with the caller's person table, the
     * medication table and version 15, then runs fill on the open database; use closes it before
     * the host starts.
     */
    private fun legacyDb(personTable: String, fill: SQLiteDatabase.() -> Unit = {}) {
        val file = TestHost.context.getDatabasePath("selfcare.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(personTable)
            db.execSQL("create table medication ( medid integer primary key autoincrement, medperid integer not null, medname text not null, meddosage text, medstrength text, medfrequency text, medrxnumber text, medpharmaph text, mednotes text )")
            db.version = 15
            db.fill()
        }
    }

    @Test
    fun importMakesAnIncompleteProfileOfEachPersonWithMedications() {
        legacyDb("create table person (perid integer primary key autoincrement, pername text not null, perallergy text, pernotes text)") {
            val hal = insert("person", null, ContentValues().apply { put("pername", "Hal") })
            insert("person", null, ContentValues().apply { put("pername", "Ida"); put("perallergy", "Dust") })
            for (name in listOf("Iron", "Folate")) insert("medication", null, ContentValues().apply {
                put("medperid", hal); put("medname", name); put("meddosage", "1"); put("medstrength", "65 mg")
                put("medfrequency", "Daily"); put("medrxnumber", "RX-2"); put("medpharmaph", "5550107"); put("mednotes", "Morning")
            })
        }
        val host = start()
        // Only the person with medications becomes a profile; the person without any is skipped.
        val hal = profiles().profiles.single()
        assertEquals("Hal", hal.name)
        // A missing allergy comes across as an empty string.
        assertEquals("", hal.allergies)
        // An unknown birth date is filled with this fixed placeholder, and the gender with ANY.
        assertEquals("1850--01--01", hal.birthdate)
        assertEquals(SCEHealthProfile.GenderType.ANY, hal.gender)
        // Imported profiles are neither self nor complete, so they must be finished on the profile
        // screen.
        assertFalse(hal.isSelf || hal.isComplete)
        // The new profile gets a 10-character id.
        assertEquals(10, hal.id?.length)
        val iron = hal.medications[0]
        // Each medication column is copied over in order; the pharmacy phone is not checked.
        assertEquals(listOf("Iron", "1", "65 mg", "Daily", "RX-2", "Morning"),
            listOf(iron.name, iron.dosage, iron.strength, iron.frequency, iron.rx_number, iron.notes))
        // The two medications get distinct ids.
        assertEquals(2, hal.medications.map { it.id }.toSet().size)

        // Completing it keeps a changed name.
        host.tile("Health profiles")
        host.findViewById<AdapterView<*>>(R.id.list).performItemClick(null, 0, 0); idle()
        host.type(R.id.name_edit, "Hal Lee")
        host.click(R.id.date_of_birth)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.click(R.id.any_button)
        host.click(R.id.btn_save)
        // The edited name is the one saved, not the imported one.
        assertEquals("Hal Lee", profiles().profiles.single().name)
    }

    @Test
    fun aFailedImportShowsItsToastAndIsNotTriedAgain() {
        // The person table lacks the name column the import reads, so the import fails.
        legacyDb("create table person (perid integer primary key autoincrement)")
        val host = start()
        // The failure shows its toast at startup.
        assertEquals(host.getString(R.string.alert_med_import_fail_title), ShadowToast.getTextOfLatestToast())
        // The run flag is still set, so the import is not attempted on a later launch.
        assertTrue(TestHost.prefs().getBoolean("hasRunMedImport", false))
        // Nothing was imported.
        assertEquals(0, profiles().size())
    }
}
