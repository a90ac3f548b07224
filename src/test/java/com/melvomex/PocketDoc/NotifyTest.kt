/*
 * Robolectric tests of push notifications as the app receives them: the alert dialog and its
 * buttons, the stored inbox and its badge, the settings screen with its topic switches, analytics
 * events when the system notification setting changes, and the version picker. push() feeds
 * messages straight into the messaging service, and each step idles the main looper so posted UI
 * work has run before the checks. The topic checks read firebase-messaging's own queue file, which
 * keeps its entries across tests, so they compare against a snapshot taken first.
 */
package com.melvomex.PocketDoc

import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.actions.hasActionButton
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACNotificationViewFragment
import com.velvetro.acframework.fragment.ACShareSheet
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.fragment.CCFragSelectVersion
import com.velvetro.ccframework.fragment.CCFragSettings
import com.velvetro.ccframework.fragment.CCNotificationSettingsFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration

/** Push alerts, the inbox, settings, notification topics, opt-in events and the version picker. */
@RunWith(RobolectricTestRunner::class)
class NotifyTest {

    /**
     * Runs before each test; commit writes synchronously, so the host sees these flags when it
     * starts.
     */
    @Before
    fun pastDisclaimer() {
        TestHost.prefs().edit().putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()
    }

    /**
     * The fragment now shown in the main content frame, or null when none is there.
     */
    private fun HostActivity.root(): Fragment? = supportFragmentManager.findFragmentById(R.id.content_frame)

    /** Hands a message, built as FCM delivers it, to the app's messaging service. */
    private fun push(title: String, body: String, vararg data: Pair<String, String>) {
        // The gcm.n.* data keys are how FCM carries a notification's title and body, so the
        // service sees a notification message rather than data only; the extra pairs become plain
        // data such as url or action.
        val message = RemoteMessage.Builder("pd@fcm.googleapis.com")
            .addData("gcm.n.e", "1").addData("gcm.n.title", title).addData("gcm.n.body", body)
        data.forEach { message.addData(it.first, it.second) }
        // Robolectric builds the service and the test calls it directly; the idle lets the alert
        // it posts reach the screen.
        Robolectric.setupService(FirebaseMessageSvc::class.java).onMessageReceived(message.build())
        ShadowLooper.idleMainLooper()
    }

    /**
     * Fails with a cast error if the newest dialog is not a MaterialDialog.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun MaterialDialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The saved inbox: the list array of notifications.json in the host's files directory.
     */
    private fun stored(host: HostActivity) = JSONObject(File(host.filesDir, "notifications.json").readText()).getJSONArray("list")
    /**
     * The topic operations firebase-messaging's store has written to its file so far: it queues each
     * until its server takes it. Read from the file on each call, since the store and its prefs
     * outlive a test; the prefs rewrite the whole file (moved aside to .bak meanwhile), so a read
     * is taken once it holds a whole map.
     */
    private fun topicOperations(): List<String> {
        val file = File(FirebaseApp.getInstance().applicationContext.dataDir, "shared_prefs/com.google.android.gms.appid.xml")
        // Up to 1000 reads 10 ms apart, about ten seconds, before giving up.
        repeat(1000) {
            // Text without a closing map tag is a file mid-write and gives null, so it is read
            // again. A missing file with a .bak beside it is also mid-rewrite, while a missing
            // file with no .bak means nothing was queued yet, which yields an empty list.
            val text = try { file.readText().takeIf { it.trimEnd().endsWith("</map>") } }
                catch (e: FileNotFoundException) { if (File(file.path + ".bak").exists()) null else "" }
            // The queue is one comma-separated value; a queue of S!flu_alerts,U!health_tips gives
            // two entries.
            if (text != null) return Regex("name=\"topic_operation_queue\">([^<]*)<").find(text)?.groupValues?.get(1)?.split(",").orEmpty()
            Thread.sleep(10)
        }
        throw AssertionError("no whole $file")
    }
    /**
     * Polls the condition for up to 30 seconds and fails the test if it never holds.
     */
    private fun until(done: () -> Boolean) = assertTrue(TestHost.poll(30000, done))

    @Test
    fun pushMessageShowsAlertAndIsStored() {
        val host = TestHost.start()
        // A url in the data gives the alert an Open now button beside Dismiss.
        push("Flu clinic", "Shots this week", "url" to "https://localhost/flu")

        val dialog = alert()
        assertTrue(dialog.isShowing)
        assertEquals("Flu clinic", dialog.text(com.afollestad.materialdialogs.R.id.md_text_title))
        assertEquals("Shots this week", dialog.text(com.afollestad.materialdialogs.R.id.md_text_message))
        assertEquals("Open now", dialog.getActionButton(WhichButton.POSITIVE).text.toString())
        assertEquals("Dismiss", dialog.getActionButton(WhichButton.NEGATIVE).text.toString())
        assertEquals("https://localhost/flu", stored(host).getJSONObject(0).getString("url"))

        // Advancing looper time by four seconds lets the alert dismiss itself with no tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
        assertFalse(dialog.isShowing)

        // Opened from a tapped notification: LaunchActivity hands its extras on to the host.
        val opened = TestHost.start(Bundle().apply { putString("title", "Clinic open"); putString("message", "Open late today") })
        // The extras' title is both alerted and stored, as if it had been pushed.
        assertEquals("Clinic open", alert().text(com.afollestad.materialdialogs.R.id.md_text_title))
        assertEquals("Clinic open", stored(opened).getJSONObject(0).getString("title"))
    }

    @Test
    fun alertButtonsOpenTheUrlOrRunTheActionOrOnlyDismiss() {
        val host = TestHost.start()
        // With both url and action present, the positive button opens the url and the action is
        // not run.
        push("Read more", "A new article", "url" to "https://localhost/a", "action" to "acaction://dial?phone=5550100")
        alert().getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("https://localhost/a", shadowOf(host).nextStartedActivity.dataString)

        push("Call us", "We called", "action" to "acaction://dial?phone=5550100")
        alert().getActionButton(WhichButton.POSITIVE).performClick()
        // An action alone runs on the positive button; dial turns its phone parameter into a tel:
        // URI.
        assertEquals("tel:5550100", shadowOf(host).nextStartedActivity.dataString)

        push("Just news", "Nothing to open")
        val plain = alert()
        // With neither url nor action there is only Dismiss, and nothing is started.
        assertFalse(plain.hasActionButton(WhichButton.POSITIVE))
        plain.getActionButton(WhichButton.NEGATIVE).performClick()
        assertFalse(plain.isShowing)
        assertEquals(null, shadowOf(host).nextStartedActivity)

        // The same note again is neither stored twice nor alerted again.
        push("Just news", "Nothing to open")
        // The same dialog instance is still shown, and the list still holds only the three
        // distinct notes.
        assertTrue(alert() === plain)
        assertEquals(3, host.notificationList.size)

        // An action URL without a query runs with no parameters.
        push("Tell a friend", "Share the app", "action" to "acaction://shareApplication")
        alert().getActionButton(WhichButton.POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // shareApplication shows the share sheet as a fragment tagged with the action's name.
        assertTrue(host.supportFragmentManager.findFragmentByTag("shareApplication") is ACShareSheet)
    }

    @Test
    fun inboxListsNewestFirstMarksViewedAndOpensNotes() {
        val host = TestHost.start()
        push("Older", "first", "action" to "acaction://shareApplication")
        // The pause gives the two notes distinct times, which the newest-first order depends on.
        Thread.sleep(5)
        push("Newer", "second", "url" to "https://localhost/n")
        assertEquals("2", host.findViewById<TextView>(R.id.left_badge).text.toString())

        host.findViewById<View>(R.id.left_nav_icon).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(host.root() is ACNotificationViewFragment)
        val list = host.findViewById<ListView>(R.id.list)
        assertEquals(2, list.adapter.count)
        assertEquals("Newer", (list.adapter.getView(0, null, list).findViewById<TextView>(R.id.title)).text.toString())
        // Opening the inbox marks every note viewed, both in memory and in the stored file.
        assertEquals(0, host.notificationList.unviewedSize)
        assertTrue(stored(host).getJSONObject(1).getBoolean("viewed"))

        // Row 0 is the newer note, so its url opens; row 1 runs the older note's action.
        list.performItemClick(null, 0, 0)
        assertEquals("https://localhost/n", shadowOf(host).nextStartedActivity.dataString)
        list.performItemClick(null, 1, 0)
        ShadowLooper.idleMainLooper()
        assertTrue(host.supportFragmentManager.findFragmentByTag("shareApplication") is ACShareSheet)
    }

    @Test
    fun badgeCountsUnviewedNotesWhileTheMenuIsInFront() {
        val host = TestHost.start()
        val badge = host.findViewById<TextView>(R.id.left_badge)
        // There are no notes yet, so the badge is not shown.
        assertFalse(badge.visibility == View.VISIBLE)
        push("One", "1")
        push("Two", "2")
        assertEquals("2", badge.text.toString())

        host.findViewById<View>(R.id.left_nav_icon).performClick()
        ShadowLooper.idleMainLooper()
        host.onBackPressed()
        ShadowLooper.idleMainLooper()
        // Visiting the inbox and coming back clears the badge and hides it.
        assertEquals("", badge.text.toString())
        assertFalse(badge.visibility == View.VISIBLE)

        push("Three", "3")
        // Only notes that arrive afterwards are counted again.
        assertEquals("1", badge.text.toString())
        assertEquals(View.VISIBLE, badge.visibility)
    }

    @Test
    fun settingsShowStatusVersionPrivacyAndTopicSwitches() {
        val host = TestHost.start()
        TestHost.tapTile(host, "Settings")
        assertTrue(host.root() is CCFragSettings)
        fun label(id: Int) = host.findViewById<TextView>(id).text.toString()
        // The status labels follow what the test environment grants: notifications allowed,
        // contacts and location not.
        assertEquals("Allow", label(R.id.notifications_status_label))
        assertEquals("Not granted", label(R.id.contacts_status_label))
        assertEquals("Not granted", label(R.id.location_status_label))
        assertTrue(label(R.id.msg_app_info).endsWith("Version 6.0.9"))
        // The version picker row stays hidden in this build.
        assertEquals(View.GONE, host.findViewById<View>(R.id.version_picker).visibility)
        host.findViewById<View>(R.id.btn_privacy_policy).performClick()
        assertEquals("https://localhost:8443/privacy.html", shadowOf(host).nextStartedActivity.dataString)

        host.findViewById<View>(R.id.notification_prefs).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(host.root() is CCNotificationSettingsFragment)
        val list = host.findViewById<ListView>(R.id.list)
        // Only rows laid out as children are searched, and rows without a switch are skipped.
        val switches = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<Switch>(R.id.switch_widget) }
        assertEquals(listOf("Weekly health tips" to true, "Flu season alerts" to false, "New features" to false),
            switches.map { it.text.toString() to it.isChecked })
        // The queue file outlives each test, so later checks count growth over this snapshot.
        val before = topicOperations()
        // Turns health tips off and flu alerts on.
        switches[0].performClick()
        switches[1].performClick()

        // Leaving the screen saves the switch states to notificationPrefs.json.
        host.onBackPressed()
        ShadowLooper.idleMainLooper()
        val prefs = JSONObject(File(host.filesDir, "notificationPrefs.json").readText())
        assertEquals(listOf(false, true, false), listOf("health_tips", "flu_alerts", "app_news").map { prefs.getBoolean(it) })
        // A menu element's ccSubscribeToTopic hands its topic on to the same subscribe.
        CCAction(host).apply { fromJSON(JSONObject("""{"type":"ccSubscribeToTopic","resource":"clinic_news"}""")) }.subclassAction.execute()
        // Waits until the unsubscribe, the subscribe and the topic from the action each appear
        // more often than in the snapshot.
        until { listOf("U!health_tips", "S!flu_alerts", "S!clinic_news").all { op -> topicOperations().count { it == op } > before.count { it == op } } }
        // The untouched topic gets no new operation.
        assertEquals(before.count { "app_news" in it }, topicOperations().count { "app_news" in it })
    }

    @Test
    fun notificationSettingChangedWhileAwayIsReported() {
        val app = Robolectric.buildActivity(HostActivity::class.java, TestHost.launch()).setup()
        ShadowLooper.idleMainLooper()
        val manager = shadowOf(TestHost.context.getSystemService(NotificationManager::class.java))
        // Analytics events logged under the FirebaseAnalytics tag whose message starts with the
        // opt event name.
        fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.startsWith("event notifications_opt") }

        app.pause().resume()
        // A pause and resume with no change logs nothing.
        assertEquals(listOf<String>(), events())
        app.pause()
        manager.setNotificationsEnabled(false)
        app.resume()
        // Turning notifications off while paused is reported on resume; the parameters after
        // Bundle are cut off for the check.
        assertEquals(listOf("event notifications_opt_out"), events().map { it.substringBefore(" Bundle") })
        app.pause()
        manager.setNotificationsEnabled(true)
        app.resume()
        // Turning them back on logs the opt-in with from_module=Settings among its parameters.
        assertTrue(events().last(), events().last().startsWith("event notifications_opt_in") && events().last().contains("from_module=Settings"))
    }

    @Test
    fun versionPickerShowsTheVersionsAndAChoiceRestarts() {
        val host = TestHost.start()
        // The settings row that opens it shows only in non-published builds; it pushes the picker so.
        host.showFragment(CCFragSelectVersion(), ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
        ShadowLooper.idleMainLooper()
        assertEquals("Versions", host.findViewById<TextView>(R.id.center_nav).text.toString())
        val list = host.findViewById<ExpandableHeightListView>(R.id.list)
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("Published 100 1.0.0", "Preview 102", "QA 103"), rows.map { it.findViewById<TextView>(R.id.text).text.toString() })
        // Only the first row shows its disclosure arrow.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), rows.map { it.findViewById<View>(R.id.disclosure).visibility })

        list.performItemClick(null, 0, 0)
        ShadowLooper.idleMainLooper()
        // Choosing the first row leaves the host running.
        assertFalse(host.isDestroyed)
        list.performItemClick(null, 1, 0)
        // The second row's choice is written to prefs at once, before the looper runs.
        assertEquals("50_CL_QA", TestHost.prefs().getString("CCAPIVer", null))
        ShadowLooper.idleMainLooper()
        // Once the posted work runs, the host is destroyed for the restart the test expects.
        assertTrue(host.isDestroyed)
    }
}
