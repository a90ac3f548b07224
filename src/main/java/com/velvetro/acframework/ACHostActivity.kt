/*
 * Hosts every screen of the app in one fragment-based activity, with a top nav bar, a bottom tab
 * bar and a slide-in drawer, all set up from the loaded application definition and navigation
 * resource. onCreate loads config, icon maps, fonts and stored notifications, then wires the nav
 * bar buttons and builds navigation. Screens enter through showFragment, which commits a
 * FragmentManager transaction and also pushes the fragment onto baseStack, whose head is the
 * current screen. Back handling, hopBackwards and popToRoot unwind both stacks together. Lifecycle
 * callbacks register the local notification receiver and report notification opt-in changes to
 * Firebase Analytics.
 */
package com.velvetro.acframework

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.velvetro.acframework.analytics.ACFirebaseEventBundler
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.putFileJSON
import com.velvetro.acframework.data.ACApplicationDef
import com.velvetro.acframework.data.ACFrequentlyUsed
import com.velvetro.acframework.data.ACIconMap
import com.velvetro.acframework.data.ACNav
import com.velvetro.acframework.data.ACNotificaitonList
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACBaseFragment.NavMode
import com.velvetro.acframework.fragment.ACViewFactory
import com.velvetro.acframework.nav.ACDrawerFragment
import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.acframework.nav.ACSkrimFragment
import com.velvetro.acframework.nav.ACTabBar
import com.velvetro.acframework.nav.ACTransactionConfig
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.LinkedList

import kotlin.math.pow

abstract class ACHostActivity : FragmentActivity() {

    /**
     * Each icon map stays null unless its font is listed in appDef.icon_fonts; getIcon returns an
     * empty string for a set whose map is null.
     */
    private var ioniconsIconMap : ACIconMap? = null
    private var fontawesomeIconMap : ACIconMap? = null
    private var acmedicalIconMap : ACIconMap? = null
    /**
     * Created lazily on the first showDrawer and reused on later openings.
     */
    private var skrim: ACSkrimFragment? = null
    /**
     * Created in buildNavigation, or in showDrawer if still null, and reused each time the drawer
     * opens.
     */
    private var drawer: ACDrawerFragment? = null
    /**
     * Set before the drawer transactions are committed, so toggleDrawer and onBackPressed see the
     * new state at once.
     */
    private var drawerOpen = false
    /**
     * Read at click time, so a later setLeftNavAction takes effect without rebinding the listener;
     * while null, a click does nothing.
     */
    private var leftNavAction : ACNavBarAction? = null
    private var rightNavAction: ACNavBarAction? = null
    /**
     * Read from shared preferences in onCreate before the stored flag is overwritten, so it is
     * true only on the run that first finds no stored value.
     */
    var isFirstLaunch = false
        protected set

    /**
     * Filled by load in onCreate; everything that reads it there runs after that call.
     */
    var appDef = ACApplicationDef()
        protected set

    /**
     * Backed by the "freq_used" store and created in onCreate.
     */
    var frequentlyUsed: ACFrequentlyUsed? = null
        private set

    /**
     * Built through the overridable createViewFactory, after the layout views are bound.
     */
    var viewFactory: ACViewFactory? = null
        protected set

    var typefaceManager: ACTypefaceManager? = null
        protected set
    /**
     * Loaded in onCreate with appDef.navigationResource, or an empty name when that is null.
     */
    var nav: ACNav? = ACNav(this)
        protected set
    /**
     * The head is the screen now shown: showFragment pushes to the front, and back handling pops
     * from the front. A ROOT show replaces the whole list.
     */
    protected var baseStack : LinkedList<ACBaseFragment>? = LinkedList()
    /**
     * Decremented on each back press that reaches the pop logic; once it reaches zero, the next
     * such press only resets it to 100 and does nothing else.
     */
    protected var onBackPressedCounter = 100

    private var navBar: ViewGroup? = null

    protected var leftNavIcon: TextView? = null
    protected var leftNav: TextView? = null
    protected var leftNavBadge: TextView? = null
    private var centerNav: TextView? = null
    protected var rightNav: TextView? = null
    private var tabBarHolder: ViewGroup? = null
    protected var tabBarView: ViewGroup? = null
    protected var tabBar: ACTabBar? = null
    protected var showTabs = false
    /**
     * Taken only on a fresh start; when state is restored it stays null.
     */
    protected var launchIntentExtras: Bundle? = null

    /**
     * True when the application definition has a non-empty client id
     */
    protected val isUsingGoogleAnalytics: Boolean
        get() {
            // Any exception while reading the client id makes this report false.
            return try {
                !appDef.client_id.isNullOrEmpty()
            } catch (e: Exception) {
                false
            }
        }

    /**
     * Created once on the first onStart and reused, so onStart and onStop register and unregister
     * the same instance.
     */
    protected var mBroadcastReceiver: ACBroadcastReceiver? = null
    protected var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Filled from notifications.json in onCreate and written back whenever its listener reports an
     * addition or a change in viewed size.
     */
    val notificationList = ACNotificaitonList()

    /**
     * Snapshot of the notification permission, taken in onCreate and onPause and compared in
     * onResume.
     */
    protected var pastNotificationsEnabled = false

    /**
     * Subclasses override this to supply their own factory; it is called once in onCreate.
     */
    protected open fun createViewFactory(): ACViewFactory {
        return ACViewFactory(this@ACHostActivity)
    }

    override fun onStart() {
        super.onStart()
        // onStart may run many times; the receiver is kept so the instance registered here is the
        // one onStop unregisters.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = ACBroadcastReceiver(this)
        }
        // Listens only for AC_NOTIFY_INTENT_ACTION on the local broadcast manager, and only
        // between onStart and onStop.
        mBroadcastReceiver?.let { receiver ->
            LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver,
                IntentFilter(AC_NOTIFY_INTENT_ACTION)
            )
        }

        // check for notifications
        if(!intent.extras?.getString("title").isNullOrEmpty()){
            // A launch intent carrying a non-empty "title" extra is treated as a notification
            // message.
            ACBroadcastReceiver.processMessage(intent, this)
            // Removing the extra keeps a later onStart on the same intent from handling the
            // message again.
            intent.removeExtra("title")
        }

        // Only logs the current messaging token; a failure to get the instance is printed and
        // ignored.
        try {
            val mInstance = FirebaseMessaging.getInstance()
                mInstance.token.addOnSuccessListener { s -> Log.i(TAG, "firebase Token(S) $s") }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Messages delivered to the running activity arrive here rather than in onStart; any non-null
     * "title" extra counts, empty or not.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.extras?.get("title") != null) {
            ACBroadcastReceiver.processMessage(intent, this)
        }
    }

    /**
     * Pairs with the registration in onStart, so broadcasts sent while stopped are not received.
     */
    override fun onStop() {
        super.onStop()
        mBroadcastReceiver?.let { receiver ->
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        }
    }

    override fun onPause() {
        super.onPause()
        // Captured on pause so onResume can spot a change the user made in system settings in
        // between.
        pastNotificationsEnabled = notificaitonsEnabled
    }

    /**
     * Comparing on resume catches a return from the screen opened by gotoNotificationSettings.
     */
    override fun onResume() {
        super.onResume()
        checkAndReportNotifications()
    }

    /**
     * Logs an opt-in or opt-out event only when the permission differs from the snapshot, then
     * updates the snapshot so each change is reported once.
     */
    fun checkAndReportNotifications() {
        if (pastNotificationsEnabled != notificaitonsEnabled) {
            if (notificaitonsEnabled) {
                firebaseEvent("notifications_opt_in", "from_module" to "Settings")
            } else {
                firebaseEvent("notifications_opt_out")
            }
            pastNotificationsEnabled = notificaitonsEnabled
        }
    }

    /**
     * Order matters here: appDef must load before nav and the icon maps read it, typefaceManager
     * and the icon maps must exist before buildNavigation sets icons, and the views must be bound
     * before buildNavigation uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Setup Base crap
        if (savedInstanceState != null) {
            // Clearing the bundle before super.onCreate hands the framework an empty state, so
            // previously saved fragment state is not restored.
            savedInstanceState.clear()
        }else{
            intent.let {
                launchIntentExtras = it.extras
            }
        }

        // super.onCreate receives the bundle after the clearing above.
        super.onCreate(savedInstanceState)

        // Initial snapshot, so the first onResume compares against the state found at creation.
        pastNotificationsEnabled = notificaitonsEnabled

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val shardPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults to true when the key is absent; false is written straight after, so later runs
        // read false.
        isFirstLaunch = shardPrefs.getBoolean(PREFS_FIRST_KEY, true)
        val prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
        prefs.putBoolean(PREFS_FIRST_KEY, false)
        prefs.apply()
        setContentView(R.layout.activity_achost)
        // Loads the application definition that nav, the icon maps and buildNavigation read below.
        appDef.load(this)

        nav?.load(this, appDef.navigationResource ?: "")

        typefaceManager = ACTypefaceManager(this)
        // Reads appDef.icon_fonts, so it runs after appDef.load.
        instantiateIconMaps()
        frequentlyUsed = ACFrequentlyUsed(this, "freq_used")

        // Set-up default layout
        navBar = findViewById(R.id.nav_bar)

        // The click handler calls whatever leftNavAction holds at click time.
        leftNavIcon = findViewById<TextView>(R.id.left_nav_icon).apply {
            setOnClickListener { leftNavAction?.onAction() }
        }
        leftNav = findViewById<TextView>(R.id.left_nav_icon).apply {
            setOnClickListener { leftNavAction?.onAction() }
        }
        leftNavBadge = findViewById<TextView>(R.id.left_badge)

        centerNav = findViewById<TextView>(R.id.center_nav)

        rightNav = findViewById<TextView>(R.id.right_nav).apply {
            setOnClickListener { rightNavAction?.onAction() }
        }

        tabBarHolder = findViewById<ViewGroup>(R.id.tabs_holder)
        tabBarView = findViewById(R.id.tabs)

        // Created after the nav bar views are bound.
        viewFactory = createViewFactory()

        // Needs the drawer, tab views, typefaceManager and icon maps set up above.
        buildNavigation()
        // Load Notifications from storage
        val notificationsJSON = getFileJSON(this, "notifications.json")
        // With no stored file the list stays as constructed and only a debug line is logged.
        if (notificationsJSON != null) {
            notificationList.fromJSON(notificationsJSON)
        } else {
            Log.d(TAG, "NO Notifications yet")
        }


        // Registered after the stored list is loaded, so nothing that happens during that load
        // reaches this listener and triggers a save.
        notificationList.addListener(object : ACNotificaitonList.ACNotificationListener {
            override fun add(note: ACNotification) { saveNotificationList() }
            override fun remove(note: ACNotification) {}
            override fun viewedSizeChange() { saveNotificationList() }
        })

    }

    /**
     * Rewrites the whole list to notifications.json on each call.
     */
    private fun saveNotificationList() {
        putFileJSON(this, "notifications.json", notificationList.toJSON())
    }

    /**
     * Sets the text in the top action bar (also nav bar) commonly the title of the current view
     *
     * @param title string to be used as title for the current action bare (nav bar)
     */
    fun setTitle(title: String) {
        centerNav?.text = title
    }

    /**
     * Shows or hides the top action bar (nav bar). This bar shows various buttons and navigation helpers
     *
     * @param show if true will uncover the nav bar if false will cover
     */
    fun showNavBar(show: Boolean) {
        if (show) {
            navBar?.visibility = View.VISIBLE
        } else {
            navBar?.visibility = View.GONE
        }
    }

    /**
     * Set the left button on the nav bar (action bar) to a drawer navigation hamburger
     */
    fun setLeftNavToDrawer() {
        // The typeface must match the icon set, because getIcon returns a glyph character that
        // only renders in that font.
        leftNavIcon?.let { leftNav ->
            leftNav.text = getIcon(ICONSET_FONTAWESOME, "fa-bars")
            leftNav.typeface = typefaceManager?.getTypefaceSafe("fontawesome")
            leftNav.visibility = View.VISIBLE
        }
    }

    /**
     * Set the left button on the nav bar (action bar) to a back '< ' navigation arrow
     */
    open fun setLeftNavToBack() {
        // Clearing the badge also hides it, since setBadgeText hides the badge for empty text.
        setBadgeText("")
        leftNavIcon?.let { leftNav ->
            leftNav.text = getIcon(ICONSET_FONTAWESOME, "fa-chevron-left")
            leftNav.typeface = typefaceManager?.getTypefaceSafe("fontawesome")
            leftNav.visibility = View.VISIBLE
        }
        // Pressing the button runs the same path as the system back key, including drawer and
        // stack handling.
        setLeftNavAction(object : ACNavBarAction {
            override fun onAction() {
                onBackPressed()
            }
        })
    }

    /**
     * Set the left button on the nav bar (action bar) to a "open notifications view"
     */
    open fun setLeftNavToNotifications() {
        leftNavIcon?.let { leftNav ->
            leftNav.text = getIcon(ICONSET_FONTAWESOME, "fa-inbox")
            leftNav.typeface = typefaceManager?.getTypefaceSafe("fontawesome")
            leftNav.visibility = View.VISIBLE
        }
        // Pushes the notifications view as a new screen titled from the notifications string
        // resource.
        setLeftNavAction(object : ACNavBarAction {
            override fun onAction() {
                ACShowViewAction(this@ACHostActivity).apply {
                    title = getString(R.string.notifications)
                    view = "ACNotificationView"
                    mode = "push"
                }.execute()
            }
        })
    }

    /**
     * Set the left button on the nav bar (action bar) to plain text.
     *
     * @param text the string to be set as text string
     */
    fun setLeftNavText(text: String) {
        leftNav?.text = text
    }

    /**
     * Hides the left nav button on the nav bar (action bar)
     */
    fun hideLeftNav() {
        // Hides both left views, so the icon and any plain text go together.
        leftNavIcon?.visibility = View.GONE
        leftNav?.visibility = View.GONE
    }

    /**
     * Set the right button on the nav bar (action bar) to a Question Mark icon
     */
    open fun setRightNavToQuestion() {
        rightNav?.let { rightNav ->
            rightNav.text = getIcon(ICONSET_IONICONS, "help")
            rightNav.typeface = typefaceManager?.getTypefaceSafe("ionicons")
            rightNav.visibility = View.VISIBLE
        }
    }

    /**
     * Set the right button on the nav bar (action bar) to a X, and assume it will close the current view
     */
    fun setRightNavToClose() {
        rightNav?.let { rightNav ->
            rightNav.text = getIcon(ICONSET_FONTAWESOME, "fa-times")
            rightNav.typeface = typefaceManager?.getTypefaceSafe("fontawesome")
            rightNav.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the right nav button on the nav bar (action bar)
     */
    fun hideRightNav() {
        rightNav?.visibility = View.GONE
    }

    /**
     * Unhides the right nav button in the nav bar (action bar)
     */
    fun showRightNav() {
        rightNav?.visibility = View.VISIBLE
    }

    // Set the click action of the left and right nav buttons in the nav bar (action bar)
    /**
     * Sets the action (onClick()) for the left button in the action bar
     *
     * @param navAction the action to be executed when the user hits the left nav button
     */
    fun setLeftNavAction(navAction: ACNavBarAction) {
        leftNavAction = navAction
    }

    /**
     * Sets the action (onClick()) for the right button in the action bar
     *
     * @param navAction the action to be executed when the user hits the right nav button
     */
    fun setRightNavAction(navAction: ACNavBarAction) {
        rightNavAction = navAction
    }

    /**
     * Sets the text of the right nav button as string text.
     *
     * @param text string to be displayed as plain text in the right nav button
     */
    fun setRightNav(text: String) {
        rightNav?.text = text
        rightNav?.visibility = View.VISIBLE
    }

    /**
     * Sets the icon in the right nav button
     *
     * @param iconSet constant int of the iconset to chose from
     * @param iconName constant string of the icon name to use
     */
    fun setRightNavIcon(iconSet: Int, iconName: String) {
        rightNav?.let { rightNav ->
            rightNav.text = getIcon(iconSet, iconName)
            // Each icon set needs its own font; an unknown set falls back to fontawesome, while
            // getIcon returns an empty string for it.
            val typeface: Typeface? = when (iconSet) {
                ICONSET_IONICONS -> typefaceManager?.getTypefaceSafe("ionicons")
                ICONSET_FONTAWESOME -> typefaceManager?.getTypefaceSafe("fontawesome")
                ICONSET_ACMEDICALFONT -> typefaceManager?.getTypefaceSafe("ac-medical-font")
                else -> typefaceManager?.getTypefaceSafe("fontawesome")
            }
            rightNav.typeface = typeface
            rightNav.visibility = View.VISIBLE
        }
    }

    /**
     * Clears the plain text from the right nav button
     */
    fun clearRightNav() {
        // Hides the button as well, so it takes no space until text or an icon is set again.
        rightNav?.text = ""
        rightNav?.visibility = View.GONE
    }

    /**
     * Displays or hides the bottom tab bar
     *
     * @param show if true view is displayed if false view is hidden
     */
    fun showTabBar(show: Boolean) {
        if (show) {
            tabBarHolder?.visibility = View.VISIBLE
        } else {
            tabBarHolder?.visibility = View.GONE
        }
    }

    /**
     * Called at launch to instantiate each configured icon font map
     */
    private fun instantiateIconMaps() {
        // Icon maps are loaded only for fonts named in the definition, matched without regard to
        // case; unknown names are skipped, and any error leaves the maps loaded so far in place.
        try {
            val fonts = appDef?.icon_fonts
            if (fonts != null) {
                for (x in fonts.indices) {
                    if (fonts[x].equals("fontawesome", ignoreCase = true)) {
                        fontawesomeIconMap = ACIconMap(this, "icon-map-fontawesome")
                    } else if (fonts[x].equals("ionicons", ignoreCase = true)) {
                        ioniconsIconMap = ACIconMap(this, "icon-map-ionicons")
                    } else if (fonts[x].equals("ac-medical-font", ignoreCase = true)) {
                        acmedicalIconMap = ACIconMap(this, "icon-map-ac-medical-font")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Gets the unicode icon character for the named icon and set class.
     *
     * @param iconset constant int of the iconset to use
     * @param iconName string of the icon to use in given icon set
     * @return string containing the single UTF character to be displayed in the text view
     */
    fun getIcon(iconset: Int, iconName: String?): String {
        // Stays empty when the set is unknown, its map is not loaded, or the map has no entry for
        // the name.
        var icon = ""
        when (iconset) {
            ICONSET_FONTAWESOME -> if (fontawesomeIconMap != null) {
                icon = fontawesomeIconMap!!.getIcon(iconName) ?: ""
            }
            ICONSET_IONICONS -> if (ioniconsIconMap != null) {
                icon = ioniconsIconMap!!.getIcon(iconName) ?: ""
            }
            ICONSET_ACMEDICALFONT -> if (acmedicalIconMap != null) {
                icon = acmedicalIconMap!!.getIcon(iconName) ?: ""
            }
        }
        // An empty result is logged but still returned, so the caller shows blank text.
        if (icon.isEmpty()) {
            Log.e(TAG, "Cannot find icon: $iconName in $iconset")
        }
        return icon
    }

    /**
     * Overrides the default back button pressed behavior, so that it goes back through baseStack
     */
    override fun onBackPressed() {
        // A null baseStack makes the back key do nothing.
        if (baseStack != null) {
            // The head of baseStack is the screen currently shown.
            val fragment = baseStack?.peekFirst()
            // An open drawer is closed first and consumes the press.
            if (drawerOpen) {
                hideDrawer()
            } else {
                // A fragment that returns false from its own onBackPressed handles the press
                // itself; with no fragment, the default path runs.
                if (fragment?.onBackPressed() ?: true) {
                    // After 100 handled presses the counter reaches zero, and the 101st press is
                    // swallowed while the counter resets to 100.
                    if (onBackPressedCounter <= 0) {
                        onBackPressedCounter = 100
                        return
                    }
                    var popped = false
                    // The finally block keeps baseStack in step with the framework pop whether or
                    // not super.onBackPressed throws.
                    try {
                        try {
                            // Pops the FragmentManager back stack, or finishes the activity when
                            // that stack is empty.
                            super.onBackPressed()
                        } catch (e: IllegalStateException) {
                            // When the framework refuses the pop by throwing
                            // IllegalStateException, the current fragment is removed directly and
                            // the transaction run at once.
                            supportFragmentManager.beginTransaction().apply {
                                if (fragment != null) {
                                    remove(fragment).commit()
                                }
                            }
                            supportFragmentManager.
                                executePendingTransactions()
                            // Marks that the recursive call below does its own baseStack pop, so
                            // the finally block must not pop a second time.
                            popped = true
                            onBackPressed()
                        }
                    } finally {
                        // Drops the head that matches the fragment the framework just popped.
                        if (!popped) {
                            baseStack?.pop()
                        }
                    }
                    // Counts down per handled press; see onBackPressedCounter.
                    onBackPressedCounter--
                }
            }
        }
    }

    /**
     * Rebuilds baseStack as a new list in the same order: taking from the tail and pushing to the
     * front of the temporary list reverses twice, so A, B, C comes back as A, B, C.
     */
    fun baseStackRollCall() {
        val tmpStack = LinkedList<ACBaseFragment>()

        var fragment = baseStack?.peekLast()
        while (fragment != null) {
            // The loop ends when pollLast finds the list empty and returns null.
            fragment = baseStack?.pollLast()
            if (fragment != null) {
                tmpStack.push(fragment)
            }
        }

        // Replaces the field with a fresh list rather than reusing the emptied one.
        baseStack = LinkedList()
        baseStack?.addAll(tmpStack)
    }

    /**
     * A root show slides in from the side and clears all history; see the ROOT branch of
     * showFragment.
     */
    fun showFragmentRoot(fragment: ACBaseFragment?) {
        showFragment(
            fragment,
            ACTransactionConfig(
                ACBaseFragment.NavMode.ROOT,
                R.animator.frag_slide_left,
                R.animator.frag_slide_out_left,
                R.animator.frag_slide_right,
                R.animator.frag_slide_out_right
            )
        )
    }

    /**
     * The overlay slides up over the whole activity while the screen beneath stays in place, and
     * slides down on dismissal.
     */
    fun showFragmentOverlay(fragment: ACBaseFragment?) {
        showFragment(
            fragment,
            ACTransactionConfig(
                ACBaseFragment.NavMode.PRESENT_OVERLAY,
                R.animator.frag_slide_up,
                R.animator.dont_move,
                R.animator.dont_move,
                R.animator.frag_slide_out_down
            )
        )
    }

    /**
     * Each mode sets the fragment's navMode, commits a transaction and pushes the fragment onto
     * baseStack, so the two stacks grow together. Any mode not listed does nothing.
     */
    fun showFragment(
        fragment: ACBaseFragment?,
        transactionConfig: ACTransactionConfig
    ) {

        try {

            hideDrawer()

            try {
                if (fragment == null) {
                    // Throwing here skips both the transaction and the baseStack push; the handler
                    // below logs it.
                    throw Exception("null fragment error")
                }
                // Showing an already-added fragment again is ignored, which also leaves baseStack
                // unchanged.
                if (fragment.isAdded) {
                    return
                }
                val transaction = supportFragmentManager.beginTransaction()
                when (transactionConfig.navMode) {
                    // ROOT pops the whole framework back stack and starts a new baseStack, so the
                    // fragment becomes the only entry.
                    ACBaseFragment.NavMode.ROOT -> {
                        fragment.navMode = NavMode.ROOT
                        // Must run before the new transaction, so the replace lands on a frame
                        // with no pushed screens above it.
                        clearBackStack()
                        baseStack = LinkedList()
                        if (transactionConfig.hasCustomAnimation()) {
                            transaction.setCustomAnimations(
                                transactionConfig.animationEnter,
                                transactionConfig.animationExit,
                                transactionConfig.animationEnterDismiss,
                                transactionConfig.animationExitDismiss
                            )
                        }
                        // Not added to the back stack, so back at a root screen falls through to
                        // the activity's default handling.
                        transaction.replace(R.id.content_frame, fragment, fragment.backstackTag)
                        transaction.attach(fragment)
                        // Without addToBackStack, commit returns a negative number instead of a
                        // back stack entry id.
                        val stackId = transaction.commit()
                        fragment.stackId = stackId
                        baseStack?.push(fragment)
                    }

                    // PUSH replaces the content frame and records a back stack entry under the
                    // fragment's tag, so back restores the prior screen.
                    ACBaseFragment.NavMode.PUSH -> {
                        fragment.navMode = NavMode.PUSH
                        if (transactionConfig.hasCustomAnimation()) {
                            transaction.setCustomAnimations(
                                transactionConfig.animationEnter,
                                transactionConfig.animationExit,
                                transactionConfig.animationEnterDismiss,
                                transactionConfig.animationExitDismiss
                            )
                        }
                        transaction.replace(R.id.content_frame, fragment, fragment.backstackTag)
                        transaction.attach(fragment)
                        // The entry name is the fragment's tag, which hopBackwards looks up later.
                        transaction.addToBackStack(fragment.backstackTag)
                        val stackId = transaction.commit()
                        fragment.stackId = stackId
                        baseStack?.push(fragment)
                    }

                    // PRESENT adds on top of the current screen in the content frame rather than
                    // replacing it, so the screen below stays attached.
                    ACBaseFragment.NavMode.PRESENT -> {
                        fragment.navMode = NavMode.PRESENT
                        if (transactionConfig.hasCustomAnimation()) {
                            transaction.setCustomAnimations(
                                transactionConfig.animationEnter,
                                transactionConfig.animationExit,
                                transactionConfig.animationEnterDismiss,
                                transactionConfig.animationExitDismiss
                            )
                        }
                        // Every presented fragment gets the same fixed tag, "PRESENT".
                        transaction.add(R.id.content_frame, fragment, "PRESENT")
                        transaction.show(fragment)
                        transaction.addToBackStack("PRESENT")
                        val stackId = transaction.commit()
                        fragment.stackId = stackId
                        baseStack?.push(fragment)
                    }

                    // PRESENT_OVERLAY adds to the activity root container instead of the content
                    // frame, under the fixed tag "PRESENT_OVERLAY".
                    ACBaseFragment.NavMode.PRESENT_OVERLAY -> {
                        fragment.navMode = NavMode.PRESENT_OVERLAY
                        if (transactionConfig.hasCustomAnimation()) {
                            transaction.setCustomAnimations(
                                transactionConfig.animationEnter,
                                transactionConfig.animationExit,
                                transactionConfig.animationEnterDismiss,
                                transactionConfig.animationExitDismiss
                            )
                        }
                        // The activity container holds the nav bar and content as well, unlike the
                        // content frame used by the other modes.
                        transaction.add(R.id.activity, fragment, "PRESENT_OVERLAY")
                        transaction.attach(fragment)
                        transaction.addToBackStack("PRESENT_OVERLAY")
                        val stackId = transaction.commit()
                        fragment.stackId = stackId
                        baseStack?.push(fragment)
                    }

                    else -> {
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "" + e.message)
                e.printStackTrace()
            }
        }finally {
        }
    }

    /**
     * True when the framework back stack has no entries; an open drawer adds one, so this is false
     * while the drawer is shown.
     */
    val isTopLevelView: Boolean
        get() = supportFragmentManager.backStackEntryCount == 0

    /**
     * Goes back  through the view stack and the baseStack looking for the specific fragment referenced
     *
     * @param tag the string tag of the fragment to be looking for
     */
    fun hopBackwards(tag: String) {
        // The found fragment's stored stackId is a back stack entry id only when it was committed
        // with addToBackStack.
        if (supportFragmentManager.backStackEntryCount > 0) {
            val frag = supportFragmentManager.findFragmentByTag(tag) as ACBaseFragment?
            val id = frag?.stackId
            if (id != null) {
                // A flag of 0 pops entries above that id and keeps the entry itself, so the tagged
                // screen ends up on top.
                supportFragmentManager.popBackStack(id, 0)
            }
        }
        // Pops baseStack until its head's tag matches the one given, ignoring case; when no entry
        // matches, baseStack ends empty.
        while (baseStack?.peekFirst() != null) {
            if (baseStack?.peekFirst()?.backstackTag.equals(tag, ignoreCase = true)) {
                return
            } else {
                baseStack?.pop()
            }
        }
    }

    /**
     * Resets the the baseStack to only contain the root view
     */
    fun popToRoot() {
        // Pops every framework back stack entry, and the loop then trims baseStack to match.
        clearBackStack()
        var frag = baseStack?.peekFirst()
        // Each pop leaves frag holding the removed head, so the last value is the bottom entry,
        // the root.
        while (baseStack?.peekFirst() != null) {
            frag = baseStack?.pop()
        }
        // An empty baseStack stays empty; otherwise only the root is pushed back.
        if (frag != null) {
            baseStack?.push(frag)
        }
    }

    @SuppressLint("WrongConstant")
    private fun clearBackStack() {
        // Popping the first entry inclusively removes it and every entry above it, so the back
        // stack becomes empty.
        if (supportFragmentManager.backStackEntryCount > 0) {
            val first = supportFragmentManager.getBackStackEntryAt(0)
            supportFragmentManager.popBackStack(first.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    fun toggleDrawer() {
        if (drawerOpen) {
            hideDrawer()
        } else {
            showDrawer()
        }
    }

    /**
     * The skrim goes in without a back stack entry; the drawer adds one, which hideDrawer pops.
     */
    fun showDrawer() {
        if (!drawerOpen) {
            drawerOpen = true

            // create fragments if needed
            if (skrim == null) {
                // The same skrim instance is kept for later openings.
                skrim = ACSkrimFragment()
            }
            if (skrim != null) {
                skrim?.let { skrim ->
                    val transaction = supportFragmentManager.beginTransaction()
                    skrim.setACHostActivity(this)
                    transaction.setCustomAnimations(
                        R.animator.skrim_in,
                        R.animator.skrim_out
                    )
                    // Both fragments go into the activity container, so they sit above the content
                    // and the nav bar container.
                    transaction.add(R.id.activity, skrim, skrim.tag)
                    transaction.commit()
                }
            }
            if (drawer == null) {
                drawer = ACDrawerFragment()
            }
            if (drawer != null) {
                drawer?.let { drawer ->
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(
                        R.animator.drawer_in,
                        R.animator.drawer_out
                    )
                    transaction.add(R.id.activity, drawer, drawer.tag)
                    transaction.attach(drawer)
                    // This entry is the one popped by the popBackStack call in hideDrawer.
                    transaction.addToBackStack(drawer.tag)
                    transaction.commit()
                }
            }
        }
    }

    /**
     * Clears the flag, removes both fragments, then pops the entry showDrawer added; any error is
     * logged and the flag stays cleared.
     */
    fun hideDrawer() {
        if (drawerOpen) {
            try {
                // Cleared first, so a failure below does not leave the drawer marked open.
                drawerOpen = false
                if (skrim != null) {
                    skrim ?.let { skrim ->
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.setCustomAnimations(
                            R.animator.skrim_in,
                            R.animator.skrim_out,
                            R.animator.skrim_in,
                            R.animator.skrim_out
                        )
                        transaction.remove(skrim)
                        transaction.commit()
                    }
                }
                if (drawer != null) {
                    drawer?.let { drawer ->
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.setCustomAnimations(
                            R.animator.drawer_in,
                            R.animator.drawer_out,
                            R.animator.drawer_in,
                            R.animator.drawer_out
                        )
                        transaction.remove(drawer)
                        transaction.detach(drawer)
                        transaction.commit()
                    }
                }
                // Drops the back stack entry from showDrawer, so the screen count seen by
                // isTopLevelView and hopBackwards is as before.
                supportFragmentManager.popBackStack()
            } catch (e: Exception) {
                Log.e(TAG, "onBackPressed():: [" + e.message + "]")
                e.printStackTrace()
            }
        }
    }

    /**
     * Gives the same nav to the drawer and the tab bar, then sets the left button from appDef.
     * Nothing is built while nav is null.
     */
    fun buildNavigation() {
        // set up main menu drawer
        if (drawer == null) {
            drawer = ACDrawerFragment()
        }
        nav?.let { nav ->
            drawer?.setNav(nav)

            // make tab buttons
            if (tabBar == null) {
                tabBar = ACTabBar(this)
            }
            tabBarView?.let { tabBarView ->
                tabBar?.setNav(
                    nav,
                    tabBarView,
                    layoutInflater
                )
            }
            // Drawer mode hides the tab bar and turns the left button into a hamburger that
            // toggles the drawer.
            if (appDef?.isDrawer == true) {
                showTabBar(false)
                setLeftNavToDrawer()
                setLeftNavAction(object : ACNavBarAction {
                    override fun onAction() {
                        toggleDrawer()
                    }
                })
            } else if (appDef?.isMainMenu == true) {
                // Main menu mode only hides the tab bar and leaves the left button as it is.
                showTabBar(false)
            } else {
                // In any other mode the left button is hidden.
                hideLeftNav()
            }
        }
    }

    /**
     * Returns a "#rrggbb" string for a color resource name; null gives "#000000", and an unknown
     * name falls back to the primary color.
     */
    fun getHTMLColor(colorName: String?): String {
        if (colorName == null) {
            return "#000000"
        }
        val activityPackage = packageName
        // getIdentifier returns 0 when no color resource with that name exists.
        var id = resources.getIdentifier(colorName, "color", activityPackage)
        if (id == 0) {
            Log.w(TAG, "Color " + colorName + " not found. Using primaryColor")
            id = R.color.primary
        }
        // Colors are signed ARGB ints, so an opaque color is negative.
        var a = ContextCompat.getColor(this, id)
        // Adding 2^24 to an opaque color drops its alpha byte: 0xFF336699 is -13408615, plus
        // 16777216 gives 3368601, which is 0x336699.
        if (a < 0) {
            a += 2.0.pow(24.0).toInt()
        }
        var s = Integer.toHexString(a)
        var htmlColor = "#000000"
        try {
            // Left-pads the hex to six digits: 0x0000FF gives "ff", which becomes "0000ff", for
            // "#0000ff".
            if (s.length <= 6) {
                val append = "000000".substring(s.length)
                s = append + s
            }
            htmlColor = "#$s"
        } catch (e: Exception) {
            Log.e(TAG, "getHTMLColor():: returning \"" + htmlColor + "\"")
            e.printStackTrace()
        }
        return htmlColor
    }

    /**
     * Logs a firebase screen event
     *
     * @param name the name of the screen to be logged ( as seen in the firebase console analytics view )
     */
    fun firebaseScreen(name: String?) {
        if (name != null) {
            mFirebaseAnalytics?.setCurrentScreen(this, name, null)
        }
    }

    /**
     * Builds the event through ACFirebaseEventBundler from the name and key-value pairs, then logs
     * its name and bundle.
     */
    fun firebaseEvent(name: String, vararg values: Pair<String, String?>) {
        val event = ACFirebaseEventBundler.from(name, *values)
        mFirebaseAnalytics?.logEvent(event.name, event.bundle)
    }


    /**
     * Logs a firebase event
     *
     * @param name the name of the event (as seen in the firebase console analytics view )
     * @param bundle_args a bundle of parameters (String key, n name, String, etc) to be included with the event
     */
    fun customFirebaseEvent(name: String, bundle_args: Bundle?) {
        // A null bundle is replaced by an empty one before logging.
        mFirebaseAnalytics?.logEvent(name, bundle_args ?: Bundle())
    }

    /**
     * Directs flow, as if user hit a navigation link
     *
     * @param pos the index of the navigation option
     */
    fun gotoNavigationPos(pos: Int) {
        // A null nav or no element at that position leaves the selection unchanged.
        val element = nav?.get(pos)
        if (element != null) {
            // Runs the element's action first, then moves the highlight to the same position.
            element.action?.subclassAction?.execute()
            highlightNavigationPos(pos)
        }
    }

    /**
     * Causes a navigation option to be highlighted in the drawer and tab bar
     *
     * @param pos the index of the navigation option
     */
    fun highlightNavigationPos(pos: Int) {
        nav?.setSelectedPos(pos)
        drawer?.highlight(pos)
        tabBar?.highlight(pos)
    }

    /**
     * Changes only the in-memory flag; the stored preference is already false after onCreate.
     */
    fun setFirstLaunch() {
        isFirstLaunch = false
    }

    /**
     * Opens the app's notification settings; coming back triggers the check in onResume.
     */
    fun gotoNotificationSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        intent.putExtra("app_package", packageName)
        intent.putExtra("app_uid", applicationInfo.uid)
        // The package is set under both the "app_package" key and the platform extra key, so a
        // settings screen reading either form finds it.
        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
        startActivity(intent)
    }

    /**
     * Empty text makes the badge INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    fun setBadgeText(text: String) {
        leftNavBadge?.text = text
        if (text.isNotEmpty()) {
            leftNavBadge?.visibility = View.VISIBLE
        } else {
            leftNavBadge?.visibility = View.INVISIBLE
        }
    }

    /**
     * Reads the live permission each time it is accessed; nothing is cached.
     */
    val notificaitonsEnabled: Boolean
        get() = NotificationManagerCompat.from(this).areNotificationsEnabled()

    /**
     * Runs before onCreate, so it reads the font path from the base context's resources.
     */
    override fun attachBaseContext(newBase: Context) {
        try {

            // The context is wrapped for ViewPump only when the default font path string is not
            // empty.
            if ("" != newBase.resources.getString(R.string.defaultFontPath)) {
                super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
            } else {
                super.attachBaseContext(newBase)
            }
        } catch (ex: Resources.NotFoundException) {
            // A missing string resource falls back to the unwrapped context.
            ex.printStackTrace()
            super.attachBaseContext(newBase)
        }

    }

    /**
     * The complete listener runs whether the subscription succeeds or fails, so the event is
     * logged in both cases.
     */
    fun subscribeToTopic(topic: String){
        FirebaseMessaging.getInstance()
                .subscribeToTopic(topic)
                .addOnCompleteListener{
                    // Logged with the topic name as the "topic" parameter.
                    firebaseEvent("subscribe_to_topic", "topic" to topic)
                }
    }

    fun unsubscribeToTopic(topic: String){
        FirebaseMessaging.getInstance()
                .unsubscribeFromTopic(topic)
                .addOnCompleteListener{
                    firebaseEvent("unsubscribe_to_topic", "topic" to topic)
                }
    }

    /**
     * Uses the given view's window token; a null view passes a null token.
     */
    fun hideKeyboard(context: Context, view: View?) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as? InputMethodManager
        imm?.hideSoftInputFromWindow(view?.windowToken, 0)
    }
    /**
     * The icon set ids are the values getIcon and setRightNavIcon match on; the shared preferences
     * name and first-launch key are those read and written in onCreate.
     */
    companion object {
        protected const val PREFS_UNLOCK_KEY = "Unlock"
        const val PREFS_FIRST_KEY = "FirstLaunch"
        const val SHARED_PREFS_NAME = "HostActivity"
        private const val TAG = "ACHostActivity"
        /**
         * Any int other than these three makes getIcon return an empty string.
         */
        const val ICONSET_FONTAWESOME = 2000
        const val ICONSET_IONICONS = 2001
        const val ICONSET_ACMEDICALFONT = 2002

        const val AC_NOTIFY_INTENT_ACTION = "ACNotify"
    }
}
