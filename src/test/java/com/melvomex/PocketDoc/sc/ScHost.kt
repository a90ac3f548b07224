package com.melvomex.PocketDoc.sc

import android.view.View
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.melvomex.PocketDoc.HostActivity
import com.melvomex.PocketDoc.TestHost
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.cc.dmenu.DynamicMenuRow
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The symptom tests' side of the host: the start past the disclaimer and onboarding, taps and reads. */
object ScHost {

    /**
     * Robolectric runs posted main-thread work, fragment transactions included, only when the
     * looper is idled.
     */
    fun idle() = ShadowLooper.idleMainLooper()

    /** Starts the app at its tile menu, the module onboarding pages already dismissed. */
    fun start(): HostActivity {
        // commit writes synchronously, so these flags are stored before the activity starts.
        TestHost.prefs().edit().putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false)
            .putBoolean("ModSCDontShow", false).putBoolean("ModSBDontShow", false)
            .putBoolean("ModPDontShow", false).putBoolean("ModMDontShow", false).commit()
        return TestHost.start()
    }

    fun HostActivity.top(): Fragment {
        idle()
        // Throws if the content frame holds no fragment, so a navigation that failed to show a
        // screen fails here.
        return supportFragmentManager.findFragmentById(R.id.content_frame)!!
    }

    /** Taps the main menu tile with this title and returns the screen it opens. */
    fun HostActivity.tile(title: String): Fragment {
        TestHost.tapTile(this, title)
        return top()
    }

    fun HostActivity.back(): Fragment {
        // The pop is queued; top() idles the looper before reading the frame.
        onBackPressed()
        return top()
    }

    fun Fragment.click(id: Int) {
        requireView().findViewById<View>(id).performClick()
        idle()
    }

    fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    fun Fragment.list(id: Int = R.id.list): AdapterView<*> = requireView().findViewById(id)

    /** The texts of a list's rows: row data, menu elements, or what the adapter holds. */
    fun Fragment.rows(id: Int = R.id.list): List<String?> {
        val a = list(id).adapter
        // One entry per adapter position, in adapter order; a null item gives a null text.
        return (0 until a.count).map {
            when (val item = a.getItem(it)) {
                is CCRowData -> item.text
                is DynamicMenuRow -> item.rowTitle
                is SCEHealthProfile -> item.name
                else -> item?.toString()
            }
        }
    }

    /** Taps the first row with this text, as the list reports it (position and row id). */
    fun Fragment.tapRow(text: String, id: Int = R.id.list): Fragment {
        val list = list(id)
        // indexOf takes the first match, which matters where a text is listed twice, as in the
        // first aid index.
        val pos = rows(id).indexOf(text)
        // The message lists the rows that were there, to show what the screen actually held.
        if (pos < 0) throw AssertionError("no row $text in ${rows(id)}")
        // The adapter's item id is passed along with the position, as a real tap would give the
        // listener.
        list.performItemClick(list, pos, list.adapter.getItemId(pos))
        return (requireActivity() as HostActivity).top()
    }

    /** Focuses the search field, which enters search mode, and types the query. */
    fun Fragment.search(query: String) {
        val edit = requireView().findViewById<EditText>(R.id.edit)
        // Focus comes before the text, since focusing is what enters search mode.
        edit.requestFocus()
        edit.setText(query)
        idle()
    }

    /**
     * The web view id comes from the acframework R, not the ccframework R used elsewhere.
     */
    fun Fragment.web(id: Int = com.velvetro.acframework.R.id.webview): WebView = requireView().findViewById(id)

    /** The HTML the page's web view was last given. */
    fun Fragment.page(id: Int = com.velvetro.acframework.R.id.webview): String =
        shadowOf(web(id)).lastLoadDataWithBaseURL.data

    /** Follows a link of the page as the web view hands it to its client. */
    fun Fragment.link(url: String, id: Int = com.velvetro.acframework.R.id.webview): Fragment {
        val web = web(id)
        // The URL goes straight to the view's client, the path a tapped link takes, so the app's
        // own link handling decides the screen.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
        return (requireActivity() as HostActivity).top()
    }

    /** From the tile menu to the symptom browser without a profile, for the age group and gender tapped. */
    fun HostActivity.checkSymptoms(ageButton: Int, genderButton: Int): Fragment {
        // Age and gender are tapped before the button that opens the browser.
        val select = tile("Check symptoms")
        select.click(ageButton)
        select.click(genderButton)
        select.click(R.id.btn_check_symptoms)
        return top()
    }
}
