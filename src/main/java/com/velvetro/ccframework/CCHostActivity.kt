/*
 * Base host activity that loads bundled app and locale JSON when created, picks a working locale,
 * and builds the content providers, auth client and API orchestrator from it. It then shows either
 * the disclaimer or the initial fragment, and stacks any onboarding overlays on top. The flags
 * this class writes (disclaimer, first launch, med import, last locale, API version status, shown
 * update groups) live in the "HostActivity" SharedPreferences file, which onCreate, verFlag and
 * the save helpers share. Contact reading, location and contact writing each start at a try...
 * method that runs the permission-checked helper, and the @NeedsPermission method runs once access
 * is granted. A picked contact comes back later through onActivityResult to the responder that was
 * stored.
 */
package com.velvetro.ccframework

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.RawContacts
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.core.os.ConfigurationCompat
import androidx.loader.content.CursorLoader

import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_IONICONS
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.data.auth.ACAuthClient
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.action.CCShowSelectedContactAction
import com.velvetro.ccframework.ccapi.CCAPIContentProvider
import com.velvetro.ccframework.ccapi.apiclient.CCAPIOrchestrator
import com.velvetro.ccframework.ccapi.model.data.AppLocale
import com.velvetro.ccframework.ccapi.model.data.AppLocalesShipped
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataApp
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataAppConfig
import com.velvetro.ccframework.ccapi.model.view.CCAPIDataOnboardGroup
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCFragContact
import com.velvetro.ccframework.fragment.CCFragWebView
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.ccframework.fragment.mustache.CCFragInitialDisclaimer
import com.velvetro.ccframework.fragment.onboarding.CCAppOnboardingFragment
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.fragment.symptomchecker.CCFragSymptomStatusOverlay
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIMed
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIMedDataSource
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIPersonDataSource
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEMedication
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEPharmacy
import com.velvetro.ccframework.util.CCLocalizationHelper
import com.velvetro.ccframework.util.CCNumberUtil
import com.velvetro.ccframework.util.CCPrefsHelper
import com.velvetro.cfframework.model.CFFacility

import java.util.ArrayList
import java.util.Random

import org.json.JSONObject

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * The annotation makes the permissions library supply the ...WithPermissionCheck helpers and the
 * two-argument onRequestPermissionsResult used below. The class is abstract, so concrete hosts
 * extend it and may override showInitialFragment, hasAcceptedDisclaimer and versionName.
 */
@RuntimePermissions
abstract class CCHostActivity : ACHostActivity() {

    /**
     * Null until onCreate builds it from the working locale, or from an AppLocale made from an
     * empty JSON object when no locale was found. The protected setter lets subclasses swap it.
     */
    var scContentProvider: SCContentProvider? = null
        protected set

    // prefs, encounter
    private var acPrefs: SharedPreferences? = null
    /**
     * Built with this activity while the instance is being constructed, before onCreate.
     * clearEncounter resets its summary instead of replacing the object, so any code holding this
     * reference still points at the live encounter.
     */
    var encounter: SCEEncounter = SCEEncounter(this)

    // ccapi
    private var apiOrchestrator: CCAPIOrchestrator? = null
    /**
     * Read once in onCreate from apiContentProvider.apiAppConfig. Nothing in this class refreshes
     * it later.
     */
    var ccAppConfig: CCAPIDataAppConfig? = null
        private set
    /**
     * Built in onCreate with the working locale's ccapi_locale. When no locale was chosen, it gets
     * an empty abbreviation.
     */
    var apiContentProvider: CCAPIContentProvider? = null
        private set
    /**
     * Parsed from cc/locales_shipped.json. getBestfitLocale chooses from its supported_locales,
     * and saveWorkingLocale writes updates back into it.
     */
    private var shippedLocales: AppLocalesShipped? = null
    /**
     * Null when cc/app.json is missing or when getBestfitLocale finds nothing.
     */
    var workingAppLocale: AppLocale? = null
        private set
    private var ccApp: CCAPIDataApp? = null
    /**
     * Copied from the "hasRunMedImport" preference in onCreate. runMedImport writes the preference
     * but does not update this field.
     */
    private var hasRunMedImport: Boolean = false
    /**
     * Holds the caller between getContacts and onActivityResult. It is cleared after one pick has
     * been delivered.
     */
    private var responder: OnContactDataRetrieved? = null
    /**
     * Stored by tryGetLocation so the denied and never-ask handlers can report a null location.
     * getLocation itself answers through its own parameter.
     */
    private var locationResponder: OnLocationDataRetrieved? = null


    /**
     * Created in onCreate. filterTriageOptions uses it to check whether a contact has been
     * selected.
     */
    var ccPrefsHelper: CCPrefsHelper? = null
        private set

    // Auth
    var acAuthClient: ACAuthClient? = null
        private set
    /**
     * Looked up in onCreate using the local API version's nav_menu, which may be null.
     */
    var navMenu: CCAPIMenu? = null
        private set

    // OnBoarding
    internal var onboardingFragment: CCAppOnboardingFragment? = null
    /**
     * True only when the app's age_range is exactly "p". It stays false when app.json is missing,
     * and it selects the onboarding asset names below.
     */
    var isPeds: Boolean = false
        private set
    /**
     * Set only on the first launch that sees a given non-zero update_onboard_group. Otherwise it
     * stays null.
     */
    var updateOnboard: CCAPIDataOnboardGroup? = null
        private set

    //Helper
    // Classifies the screen by its height/width ratio
    val deviceAspectRatio: CCAspectRatio
        get() {
            // The ratio is height over width of the full display. Worked examples: 2220x1080 gives
            // 2.055, which is XLONG. 1920x1080 gives 1.777, which is LONG. 1280x800 gives exactly
            // 1.6, which is not below 1.6, so LONG. Landscape sizes give a ratio under 1, so
            // SHORT. Any exception falls back to LONG.
            try {
                val dm = displayMetrics
                val dmHeight = dm.heightPixels.toDouble()
                val dmWidth = dm.widthPixels.toDouble()
                try {
                    // Double division does not throw. A width of 0 yields Infinity, which lands in
                    // XLONG rather than in the catch.
                    val ratio = dmHeight / dmWidth

                    if (ratio < 1.6) {
                        return CCAspectRatio.SHORT
                    } else if (ratio > 1.8777777777777778) {
                        return CCAspectRatio.XLONG
                    } else {
                        return CCAspectRatio.LONG
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return CCAspectRatio.LONG
                }

            } catch (e2: Exception) {
                e2.printStackTrace()
                return CCAspectRatio.LONG
            }

        }
    /**
     * getRealMetrics reports the whole display size without subtracting system decorations, so the
     * ratio above reflects the physical screen.
     */
    private val displayMetrics: DisplayMetrics
        get() {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getRealMetrics(metrics)
            return metrics
        }
    /**
     * Returns the API version status stored by onCreate. It returns "EMPTY" when nothing is stored
     * or after a locale change reset it.
     */
    val verFlag: String?
        get() {
            val sharedPrefs = getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
            return sharedPrefs.getString("CCAPIVer", "EMPTY")
        }

    /**
     * When the package lookup fails, this returns an error text instead of throwing, so callers
     * always get a String.
     */
    open val versionName: String
        get() {
            val version = try {
                this.packageManager.getPackageInfo(this.packageName, 0).versionName
            }
            catch (e: PackageManager.NameNotFoundException) {
                "Version Error getting versionName"
            }

            return version
        }

    /**
     * Only the two listed flavor names count as a prev build.
     */
    fun isPrevBuild(): Boolean {
        return BuildConfig.FLAVOR == "prev_prod" || BuildConfig.FLAVOR == "prev_stage"
    }

    /**
     * onCreate uses this to warn when the bundled API version status is not "70_RELEASED".
     */
    fun isPubBuild(): Boolean {
        return BuildConfig.FLAVOR == "pub_prod" || BuildConfig.FLAVOR == "pub_stage"
    }


    /**
     * Declared in order of increasing height-to-width ratio, matching the thresholds in
     * deviceAspectRatio.
     */
    enum class CCAspectRatio {
        SHORT,
        LONG,
        XLONG
    }

    /**
     * Reads isPeds on each access. Before onCreate sets it, this returns the FullAge name.
     */
    val smOnboardingFilename: String
        get() = if (isPeds)
            "symptomModuleOnboardingPeds.json"
        else
            "symptomModuleOnboardingFullAge.json"

    /**
     * Same switch as smOnboardingFilename, but for the symptom checker onboarding asset.
     */
    val scOnboardingFilename: String
        get() = if (isPeds)
            "symptomCheckerOnboardingPeds.json"
        else
            "symptomCheckerOnboardingFullAge.json"

    /* * * * * * * * * * * * *
     * * * * LifeCycle  * * * *
     * * * * * * * * * * * * */

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires Activity.onCreate to call super, and everything below relies on state
        // inherited from the base host.
        super.onCreate(savedInstanceState)
        acPrefs = getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        ccPrefsHelper = CCPrefsHelper(this)

        // Gates the import so it runs once per install. runMedImport sets the preference even when
        // the import throws, so a failed import is not retried on a later launch.
        hasRunMedImport = if (acPrefs != null) acPrefs!!.getBoolean("hasRunMedImport", false) else false
        if (!hasRunMedImport) {
            runMedImport()
        }

        val context = this
        // client_id falls back to "0" when the inherited appDef has none.
        acAuthClient = ACAuthClient(context, appDef.client_id ?: "0", "ac_env.json")

        // Load ourself a ccapi.app

        val tmpApp = getFileJSON(context, "cc", "app.json")
        // When cc/app.json is missing, ccApp stays null. That skips locale selection and the
        // isPeds check, and leaves apiOrchestrator null.
        ccApp = if (tmpApp != null) CCAPIDataApp(tmpApp) else null

        //shippedLocales
        val tmpShipped = getFileJSON(context, "cc", "locales_shipped.json")
        shippedLocales = if (tmpShipped != null) AppLocalesShipped(tmpShipped) else null

        // Must run after shippedLocales is loaded, because getBestfitLocale reads it.
        workingAppLocale = if (ccApp != null) this.getBestfitLocale(ccApp!!) else null

        if (ccApp != null) {
            val ageRange = ccApp!!.age_range
            isPeds = "p" == ageRange
        }

        val ccapiLocAbbrev: String = workingAppLocale?.ccapi_locale ?: ""

        // apiVer is read right after construction and may be null. Every later use goes through a
        // safe call.
        apiContentProvider = CCAPIContentProvider(ccapiLocAbbrev, this)
        val apiVer = apiContentProvider!!.apiVer

        // Only shows a warning toast. Start-up continues with the local data either way.
        if (this.isPubBuild() && apiVer?.status != "70_RELEASED") {
            Toast.makeText(context, "Pub build local version mismatch", Toast.LENGTH_LONG).show()
        }

        // The empty-JSON fallback means the symptom checker provider always receives a non-null
        // locale.
        scContentProvider = SCContentProvider(workingAppLocale ?: AppLocale(JSONObject()), this)

        // Detects a locale change by comparing the current locale's display name (or
        // FALLBACK_LOCALE) with the one stored last time. On a first run the stored value defaults
        // to the current one, so no reset happens there.
        val oldLocAbbrev = workingAppLocale?.cc_locale?.displayName ?: FALLBACK_LOCALE
        val lastLocAbbrev = acPrefs?.getString("CCLastLocale", oldLocAbbrev)
        val editor = acPrefs?.edit()
        // Clearing CCAPIVer to "EMPTY" makes the block below record the newly bundled version
        // status.
        if (oldLocAbbrev != lastLocAbbrev && editor != null) {
            editor.putString("CCAPIVer", "EMPTY")
        }
        // Written after the comparison, so the next launch compares against this launch's locale.
        editor?.putString("CCLastLocale", oldLocAbbrev)
        editor?.apply()
        // apply() updates the in-memory preferences at once, so this read already sees a reset
        // made above. A stored non-"EMPTY" status is kept until the next locale change.
        if (acPrefs?.getString("CCAPIVer", "EMPTY") == "EMPTY") {
            val editorVer = acPrefs?.edit()
            val status = apiContentProvider?.apiVer?.status
            editorVer?.putString("CCAPIVer", status)
            editorVer?.apply()
        }
        ccAppConfig = apiContentProvider!!.apiAppConfig
        navMenu = apiContentProvider!!.getApiMenu(apiVer?.nav_menu)
        // Both the auth client and the app definition are required. Without them the orchestrator
        // stays null and requestUpdate below is skipped.
        apiOrchestrator = if (acAuthClient != null && ccApp != null) CCAPIOrchestrator(acAuthClient!!, this, ccApp!!) else null


        // Version specific onboarding, shown once per group
        val localver_updateOnboard = apiVer?.update_onboard_group
        // Null and 0 both mean there is no update group. Each group gets its own key, so group 3
        // uses "updOnb3".
        if (localver_updateOnboard != null && localver_updateOnboard != 0) {
            val alreadyShown = if (acPrefs != null) acPrefs!!.getBoolean("updOnb" + localver_updateOnboard, false) else false
            if (alreadyShown == false) {
                updateOnboard = apiContentProvider!!.getApiAppOnboarding(localver_updateOnboard)
                // The shown flag is written as soon as the group is loaded, whether or not the
                // overlay is displayed on this launch.
                val editor2 = acPrefs?.edit()
                editor2?.putBoolean("updOnb" + localver_updateOnboard, true)
                editor2?.apply()
            }
        }

        // Runs after the config, menu and onboarding have been read from apiContentProvider.
        apiOrchestrator?.requestUpdate()

        if (hasAcceptedDisclaimer()) {
            showInitialFragment()

            // The version-specific overlay is added only in the accepted-disclaimer branch, on top
            // of the initial root fragment.
            if (updateOnboard != null) {
                val frag = CCAppOnboardingFragment()
                frag.onboardGroup = updateOnboard
                frag.isVersionSpecific = true
                showFragmentOverlay(frag)
            }

        } else {
            val frag = CCFragInitialDisclaimer()
            val action = ACShowViewAction(this)
            // The string is compared case-insensitively, and a missing value counts as "false".
            // For example, "TRUE" picks the "disclaimer" template, and anything else picks
            // "initial-disclaimer".
            if ((apiContentProvider?.apiAppConfig?.omit_initial_disclaimer ?: "false").equals("true", ignoreCase = true)) {
                action.template = "disclaimer"
            } else {
                action.template = "initial-disclaimer"
            }
            action.title = "Disclaimer"
            frag.showViewAction = action
            showFragmentRoot(frag)
        }

        // This check is separate from the disclaimer branch, so the first-launch onboarding can
        // sit over the disclaimer root. The onboard group is null when apiVer is null.
        if (isFirstLaunch) {
            val frag = CCAppOnboardingFragment()
            frag.onboardGroup = if (apiContentProvider != null)
                apiContentProvider!!.getApiAppOnboarding(if (apiContentProvider!!.apiVer != null) apiContentProvider!!.apiVer!!.onboard_group else null) else
                null
            showFragmentOverlay(frag)
        }
    }

    /**
     * Override point for subclasses. By default the root is the tile menu.
     */
    protected open fun showInitialFragment() {
        showFragmentRoot(CCFragTileMenu())
    }

    /**
     * Persists the locale through shippedLocales only. workingAppLocale is left unchanged, and
     * nothing happens when shippedLocales is null.
     */
    fun saveWorkingLocale(updatedLocale: AppLocale) {
        shippedLocales?.updateLocale(updatedLocale)
        shippedLocales?.save(this)
    }

    // Picks the shipped locale that best matches the device locale and the app's languages
    fun getBestfitLocale(currentApp: CCAPIDataApp): AppLocale? {
        // Ranking: if the device language and country match both an app language and a shipped
        // locale, that shipped locale is returned at once. If the app language matches the device
        // country but the shipped locale does not, it becomes secondBest. If only the language
        // matches, it becomes thirdBest. Later matches overwrite earlier ones of the same rank.
        // Example: device en-US, app [en-US], shipped [en-GB, en-US] gives en-GB as secondBest,
        // then returns en-US.
        val r = this.resources
        // Takes the first entry of the device's preferred locale list.
        val locale = ConfigurationCompat.getLocales(r.configuration)[0]
        val supportedLocs = currentApp.languages
        val locales = shippedLocales?.supported_locales
        try {
            var secondBest: AppLocale? = null
            var thirdBest: AppLocale? = null
            for (l in supportedLocs) {
                for (app_loc in locales ?: emptyList()) {
                    if (locale.language == l.locale.language && locale.language == app_loc.cc_locale.language) {
                        // Language matches
                        if (locale.country == l.locale.country) {
                            if (locale.country == app_loc.cc_locale.country) {
                                return app_loc
                            } else {
                                secondBest = app_loc
                            }
                        } else {
                            thirdBest = app_loc
                        }
                    }
                }
            }
            if (secondBest != null) {
                return secondBest
            } else if (thirdBest != null) {
                return thirdBest
            } else {
                // With no match, the first shipped locale is returned. An empty shipped list makes
                // locales[0] throw, and the catch turns that into null.
                return if (locales != null) locales[0] else null
            }
        } catch (npe: Exception) {
            npe.printStackTrace()
        }

        return null

    }

    /**
     * The dialog cannot be dismissed, so the only way out is OK, which recreates the activity. If
     * the disclaimer is still unaccepted, FirstLaunch is set back to true first. If building the
     * dialog throws, the same steps run without asking.
     */
    fun showRestartDialog() {
        try {
            val dialog = MaterialDialog(this)
            dialog.title(R.string.alert_update_happened_title)
            dialog.message(R.string.alert_update_happened_message)
            dialog.positiveButton(R.string.alert_btn_ok) {
                if (!hasAcceptedDisclaimer()) {
                    saveInPrefsFirstLaunch(true)
                }
                recreate()
            }
            dialog.cancelable(false)
            dialog.show()
        } catch (npe: Exception) {
            if (!hasAcceptedDisclaimer()) {
                saveInPrefsFirstLaunch(true)
            }
            recreate()
        }

    }

    /**
     * Writes the "FirstLaunch" key in the shared "HostActivity" preferences.
     */
    protected fun saveInPrefsFirstLaunch(firstLaunch: Boolean) {
        val sharedPrefs = getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        editor.putBoolean("FirstLaunch", firstLaunch)
        editor.apply()
    }

    /**
     * Once this is stored, hasAcceptedDisclaimer returns true and later launches of onCreate go
     * straight to showInitialFragment.
     */
    fun acceptDisclaimer() {
        val sharedPrefs = getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        editor.putBoolean("Disclaimer", true)
        editor.apply()
    }

    /**
     * Open so subclasses can bypass the disclaimer. The default is false until acceptDisclaimer
     * runs.
     */
    open fun hasAcceptedDisclaimer(): Boolean {
        val sharedPrefs = getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        return sharedPrefs.getBoolean("Disclaimer", false)
    }

    /**
     * The icon is set only when rightNav exists, but the tap action is installed either way. Each
     * tap opens a new status overlay.
     */
    fun setRightNavToSymptomSummary() {

        if (rightNav != null) {
            rightNav!!.text = getIcon(ICONSET_IONICONS, "ion-md-contact")
            if (typefaceManager != null) {
                rightNav!!.typeface = typefaceManager!!.getTypefaceSafe("ionicons")
            }
            rightNav!!.visibility = View.VISIBLE
        }

        setRightNavAction(object : ACNavBarAction {
            override fun onAction() {
                val frag = CCFragSymptomStatusOverlay()
                showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
            }
        })
    }

    @JvmOverloads
    fun setRightNavToModOnboarding(resourceName: String, prefsKey: String, analyticsScreen: String? = null) {
        val host = this
        setRightNavToQuestion()
        setRightNavAction(object : ACNavBarAction {
            override fun onAction() {
                val onboard = CCFragModularOnboarding()
                onboard.setData(resourceName, host)
                onboard.setPrefsKey(prefsKey)
                if (analyticsScreen != null) {
                    onboard.setAnalyticsScreen(analyticsScreen)
                }
                showFragment(onboard, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))

            }
        })
    }

    /**
     * Uses the question icon. A tap builds a new app onboarding fragment from the API version's
     * onboard group and slides it up as an overlay.
     */
    fun setRightNavToTutorial() {
        setRightNavToQuestion()
        setRightNavAction(object : ACNavBarAction {
            override fun onAction() {
                // Prevents a second copy while the previous tutorial fragment is still attached.
                if (onboardingFragment != null && onboardingFragment!!.isAdded) {
                    return
                }
                onboardingFragment = CCAppOnboardingFragment()
                if (apiContentProvider != null) {
                    onboardingFragment?.onboardGroup = apiContentProvider!!.getApiAppOnboarding(apiContentProvider!!.apiVer.onboard_group)
                }
                showFragment(onboardingFragment, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY,
                        com.velvetro.acframework.R.animator.frag_slide_up,
                        com.velvetro.acframework.R.animator.dont_move,
                        com.velvetro.acframework.R.animator.dont_move,
                        com.velvetro.acframework.R.animator.frag_slide_out_down))
            }
        })
    }

    /**
     * Only changes the icon and makes it visible. Callers install the action separately.
     */
    override fun setRightNavToQuestion() {
        if (rightNav != null) {
            rightNav!!.text = getIcon(ICONSET_FONTAWESOME, "fa-question-circle")
            if (typefaceManager != null) {
                rightNav!!.typeface = typefaceManager!!.getTypefaceSafe("fontawesome")
            }
            rightNav!!.visibility = View.VISIBLE
        }
    }

    /**
     * Returns true exactly when frag.viewModel is non-null, even if rightNav is missing and
     * nothing is drawn. The icon shows the current state, and a tap opens the dialog for the
     * opposite change. Exceptions from those dialogs are ignored.
     */
    fun setRightNavToSelector(isSelected: Boolean, frag: CCFragContact, label: String): Boolean {
        var ret = false
        if (frag.viewModel != null) {
            ret = true
            if (rightNav != null) {
                if (isSelected) {
                    rightNav!!.text = getIcon(ICONSET_IONICONS, getString(R.string.icon_favorite_selected))
                    setRightNavAction(object : ACNavBarAction {
                        override fun onAction() {
                            try {
                                frag.showSelectableContactDialogRemove(label)
                            } catch (e: Exception) {
                            }

                        }
                    })
                } else {
                    rightNav!!.text = getIcon(ICONSET_IONICONS, getString(R.string.icon_favorite_unselected))
                    setRightNavAction(object : ACNavBarAction {
                        override fun onAction() {
                            try {
                                frag.showSelectableContactDialogSelect(label)
                            } catch (e: Exception) {
                            }

                        }
                    })
                }
                if (typefaceManager != null) {
                    rightNav!!.typeface = typefaceManager!!.getTypefaceSafe("ionicons")
                }
                rightNav!!.visibility = View.VISIBLE
            }
        }
        return ret
    }

    /**
     * Resets the existing encounter in place. See the note on the encounter field.
     */
    fun clearEncounter() {
        encounter.resetSummary()
    }

    /**
     * Keeps the input order. It drops only elements whose action's subclassAction is
     * CCShowSelectedContactAction, and only when no contact is selected or ccPrefsHelper is null.
     * Every other element is kept.
     */
    fun filterTriageOptions(options: List<CCAPIElement>): List<CCAPIElement> {

        val tmpHPL = SCEHealthProfileList()

        tmpHPL.load(this)

        val tmpTriageSet = ArrayList<CCAPIElement>()

        for (e in options) {
            val selectableItem = e
            val subAction = selectableItem.makeCCAction(this).subclassAction

            val allowed = if (subAction is CCShowSelectedContactAction) (ccPrefsHelper != null && ccPrefsHelper!!.hasSelectedContact()) else true

            if (allowed) {
                tmpTriageSet.add(selectableItem)
            }
        }

        return tmpTriageSet
    }

    /**
     * A stored pharmacy with an empty name counts as none, so this returns null after
     * deletePharmacy.
     */
    fun getPharmacy(): SCEPharmacy? {
        val pharm = SCEPharmacy()
        pharm.load(this)
        return if (pharm.name.length == 0) null else pharm
    }

    fun savePharmacy(mPharmacy: SCEPharmacy) {
        mPharmacy.save(this)
    }

    /**
     * Saves a blank name and phone over the stored pharmacy. This is what makes getPharmacy return
     * null afterwards.
     */
    fun deletePharmacy() {
        val pharm = SCEPharmacy()
        pharm.name = ""
        pharm.phone = ""
        pharm.save(this)
    }

    fun showWebViewFragmentContent(data: String, title: String, viewTracking: String?) {
        showWebViewFragmentContent(data, title, "file://", viewTracking)
    }

    fun showWebViewFragmentContent(data: String, title: String, base: String, viewTracking: String?) {
        val frag = CCFragWebView()

        frag.loadData(data, title, base)

        showFragment(frag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
    }

    /**
     * Each getFlexibleString overload creates a new CCLocalizationHelper and forwards to its
     * overload with the same argument type.
     */
    fun getFlexibleString(resourceId: Int, encounter: SCEEncounter): String {
        val looki = CCLocalizationHelper(this)
        return looki.getFlexibleString(resourceId, encounter)
    }

    fun getFlexibleString(resourceId: Int, healthProfile: SCEHealthProfile): String {
        val looki = CCLocalizationHelper(this)
        return looki.getFlexibleString(resourceId, healthProfile)
    }

    fun getFlexibleString(resourceId: Int, name: String): String {
        val looki = CCLocalizationHelper(this)
        return looki.getFlexibleString(resourceId, name)
    }

    fun getFlexibleString(resourceId: Int, ageInDays: Int): String {
        val looki = CCLocalizationHelper(this)
        return looki.getFlexibleString(resourceId, ageInDays)
    }

    private fun generateDummyMedsImport() {
        val pds = SCIPersonDataSource(this)
        val mds = SCIMedDataSource(this)

        pds.createRow("Maui")
        pds.createRow("King Crab")
        pds.createRow("Moana")

        val people = pds.personNames


        for (person in people) {
            val hpid = Random().nextLong()

            val med = SCIMed()
            med.name = person.name + " test import name"
            med.id = hpid
            med.perId = person.id
            med.dosage = person.name + " test import dosage"
            med.strength = person.name + " test import strength"
            med.frequency = person.name + " test import freq"
            med.rxNumber = person.name + " test import rxnum"
            med.pharmcyPh = person.name + " test import pharm num"
            med.notes = person.name + " test import notes"

            mds.createRow(med)

            pds.setAllergy(person.id, person.name + " test import notes")
        }


    }

    // SYNC IMPORTED Medications here
    private fun runMedImport() {
        // For each imported person who has medications, this builds a health profile with a new
        // id, that person's allergy text and the converted medications. People with no medications
        // are skipped. New profiles are appended to the list loaded from storage, and the list is
        // saved once at the end. Any exception skips the save entirely and shows a toast.
        try {
            val medds = SCIMedDataSource(this)
            val persds = SCIPersonDataSource(this)

            val people = persds.personNames


            val hpl = SCEHealthProfileList()
            hpl.load(this)

            for (person in people) {
                val meds = medds.getAllMeds(person.id)

                if (meds.isNotEmpty()) {
                    val hp = SCEHealthProfile()
                    hp.name = person.name

                    hp.id = CCNumberUtil.generateId()
                    hp.allergies = persds.getAllergy(person.id)


                    for (i in meds.indices) {
                        val med = SCEMedication()
                        med.fillFromImport(meds[i])
                        hp.addMedication(med)
                        Log.e("CCHostActivity", "Adding med for " + hp.name + ": " + med.name)
                    }

                    // Every imported profile gets the same birthdate, built from the fixed values
                    // 1850, 1, 1.
                    hp.formatAndSetBirthdate(1850, 1, 1)

                    // Imported profiles are never marked as the user's own, and their gender is
                    // ANY.
                    hp.isSelf = false
                    hp.gender = SCEHealthProfile.GenderType.ANY

                    hpl.addHealthProfile(hp)

                }

            }

            hpl.save(this)
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.alert_med_import_fail_title), Toast.LENGTH_LONG).show()
        }

        // Runs after the try/catch, so the import is marked done whether it succeeded or failed.
        val prefsEdit = getSharedPreferences("HostActivity", MODE_PRIVATE).edit()
        prefsEdit.putBoolean("hasRunMedImport", true)
        prefsEdit.apply()
    }

    /* *
             * Contacts and Location
             * * * * * * * * * * * * * * * * * * * * * * * */

    fun tryGetContacts(responder: OnContactDataRetrieved) {
        // Goes through the permission check first. getContacts runs only once READ_CONTACTS is
        // granted.
        getContactsWithPermissionCheck(responder)
    }

    @NeedsPermission(Manifest.permission.READ_CONTACTS)
    fun getContacts(responder: OnContactDataRetrieved) {
        // The responder is kept until onActivityResult answers for request code
        // PERMISSIONS_PICK_CONTACT.
        this.responder = responder
        getContact(PERMISSIONS_PICK_CONTACT)
    }

    /**
     * Opens the system contact picker. The chosen contact's URI comes back to onActivityResult
     * with this request code.
     */
    private fun getContact(reqCode: Int) {
        val contactPickerIntent = Intent(
                Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI
        )
        startActivityForResult(contactPickerIntent, reqCode)
    }

    @OnShowRationale(Manifest.permission.READ_CONTACTS)
    internal fun showRationaleForGetcontacts(request: PermissionRequest) {
        // Allow continues the pending permission request, and Deny cancels it.
        AlertDialog.Builder(this)
                .setMessage(R.string.permission_readcontacts_rationale)
                .setPositiveButton(getString(R.string.permissions_allow)) { dialog, button -> request.proceed() }
                .setNegativeButton(getString(R.string.permissions_deny)) { dialog, button -> request.cancel() }
                .show()
    }

    @OnPermissionDenied(Manifest.permission.READ_CONTACTS)
    internal fun showDeniedForGetContacts() {
        // The contact responder is not called here, so a caller waiting on it gets no answer after
        // a denial.
        Toast.makeText(this, R.string.permission_readcontacts_denied, Toast.LENGTH_LONG).show()
    }

    @OnNeverAskAgain(Manifest.permission.READ_CONTACTS)
    internal fun showNeverAskAgainForGetContacts() {
        Toast.makeText(this, R.string.permission_readcontacts_neverask, Toast.LENGTH_SHORT).show()
    }


    /**
     * The forwarding call is what lets the permissions library run the annotated method, or its
     * denied and never-ask handlers, once the user answers.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // NOTE: delegate the permission handling to generated function
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(reqCode, resultCode, data)

        Log.i(TAG, "onActivityResult()::")

        // Only an OK result for the contact-pick code is handled. A cancelled pick leaves the
        // responder stored and never calls it.
        if (resultCode == Activity.RESULT_OK) {
            if (reqCode == PERMISSIONS_PICK_CONTACT) {
                try {
                    var name: String = ""
                    // A null result URI becomes Uri.EMPTY, and any failure in the lookup is caught
                    // and logged below.
                    val contactData = data?.data ?: Uri.EMPTY
                    // loadInBackground runs the query on the calling thread, which here is the
                    // main thread.
                    val c = CursorLoader(this, contactData, null, null, null, null).loadInBackground()
                    val phoneNo: MutableList<String> = ArrayList(3)

                    if (c != null && c.moveToFirst()) {
                        val id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID))
                        name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                        val hasPhoneNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                        // Phone rows are queried only when HAS_PHONE_NUMBER is "1". They are
                        // matched by the contact's _ID.
                        if ("1" == hasPhoneNumber) {
                            val phones = contentResolver.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                    arrayOf(id ?: ""),
                                    null)
                            while (phones!=null && phones.moveToNext()) {
                                val number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                phoneNo.add(number)
                            }
                            phones?.close()
                        }
                    }

                    // If the cursor was empty, the responder receives an empty name and an empty
                    // phone list. It is cleared after delivery so a later result cannot reach it
                    // again.
                    responder?.dataRetrieved(name, phoneNo)
                    responder = null
                } catch (e: Exception) {
                    Log.e("Activity Result Error", "" + e.message)
                    e.printStackTrace()
                }

            }
        }
    }

    interface OnContactDataRetrieved {
        fun dataRetrieved(name: String, phones: List<String>)
    }

    /**
     * Stores the responder first, so the denied and never-ask handlers can still answer it with
     * null.
     */
    fun tryGetLocation(responder: OnLocationDataRetrieved) {
        locationResponder = responder
        getLocationWithPermissionCheck(responder)
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun getLocation(responder: OnLocationDataRetrieved) {

        // Uses only the last known fixes from the GPS and network providers and does not request a
        // fresh location. A failure on either provider just leaves that fix null.
        val mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        var gps_loc: Location? = null
        var net_loc: Location? = null
        var final_loc: Location? = null
        try {
            Log.d("CCHostActivity", "trying to get a GPS location")
            gps_loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            Log.d("CCHostActivity", "got a GPS location:")
        } catch (e: SecurityException) {
            e.printStackTrace()
            Log.e("CCHostActivity", "Security Exception while checking status of GPS Provider")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            Log.e("CCHostActivity", "Illegal State Exception while checking status of GPS Provider")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("CCHostActivity", "UnKnown Exception while checking status of GPS Provider")
        }


        try {
            Log.d("CCHostActivity", "trying to get a location using Network Provider")
            net_loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            Log.d("CCHostActivity", "got a Network Provider location:")
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // When both fixes exist, the one with the later time wins, and ties go to the network fix.
        // For example, a GPS time of 1000 and a network time of 2000 picks the network fix.
        if (gps_loc != null && net_loc != null) {
            //Use the newer one , the old can be stale
            if (gps_loc.time > net_loc.time) {
                Log.d("CCHostActivity", "using gps_loc")
                final_loc = gps_loc
            } else {
                Log.d("CCHostActivity", "using net_loc")
                final_loc = net_loc
            }
        } else if (gps_loc != null) {
            final_loc = gps_loc
        } else if (net_loc != null) {
            final_loc = net_loc
        } else {
            Toast.makeText(this, "Cannot Determine Location", Toast.LENGTH_LONG).show()
        }

        // Always called, and with null when neither provider had a fix.
        responder.dataRetrieved(final_loc)
    }

    interface OnLocationDataRetrieved {
        fun dataRetrieved(locationResult: Location?)
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    internal fun showRationaleLocation(request: PermissionRequest) {
        AlertDialog.Builder(this)
                .setMessage(R.string.permission_finelocation_rationale)
                .setPositiveButton(getString(R.string.permissions_allow)) { dialog, button -> request.proceed() }
                .setNegativeButton(getString(R.string.permissions_deny)) { dialog, button -> request.cancel() }
                .show()
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    internal fun showDeniedLocation() {
        // Reports null so the caller is not left waiting after a denial.
        Toast.makeText(this, R.string.permission_finelocation_denied, Toast.LENGTH_SHORT).show()
        locationResponder?.dataRetrieved(null)
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    internal fun showNeverAskLocation() {
        // Same outcome as a plain denial: a toast and a null location.
        Toast.makeText(this, R.string.permission_finelocation_denied, Toast.LENGTH_SHORT).show()
        locationResponder?.dataRetrieved(null)
    }

    /**
     * Goes through the WRITE_CONTACTS check before addFacilityToContacts runs.
     */
    fun tryAddFacilityToContacts(facility: CFFacility) {
        addFacilityToContactsWithPermissionCheck(facility)
    }

    @NeedsPermission(Manifest.permission.WRITE_CONTACTS)
    internal fun addFacilityToContacts(mFacility: CFFacility) {
        // When short_title is missing, it is filled from the first 80 characters of title. This
        // changes the passed facility object.
        mFacility.short_title = mFacility.short_title ?: mFacility.title?.take(80)

        // Without any title, no contact is written and only a toast is shown.
        if (mFacility.short_title.isNullOrBlank()) {
            Toast.makeText(this, "Unable to add Contact, no title", Toast.LENGTH_SHORT).show()
        } else {
            try {
                val ops = ArrayList<ContentProviderOperation>()

                // The list is empty here, so this is 0, the index of the raw-contact insert below.
                // The other rows refer back to it with a literal 0.
                val rawContactID = ops.size

                // Inserts a raw contact with no account type or name. The data rows attach to its
                // new id through back references.
                ops.add(
                        ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                                .withValue(RawContacts.ACCOUNT_TYPE, null)
                                .withValue(RawContacts.ACCOUNT_NAME, null)
                                .build()
                )

                // Each phone row is added only when present: office_phone as a work number and
                // other_phone as an other number.
                if (!mFacility.office_phone.isNullOrBlank()) {
                    ops.add(
                            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                            0
                                    )
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mFacility.office_phone)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                                    .build()
                    )
                }

                if (!mFacility.other_phone.isNullOrBlank()) {
                    ops.add(
                            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                            0
                                    )
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mFacility.other_phone)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                                    .build()
                    )
                }

                // The address goes in as a single formatted string, not split into separate
                // fields.
                if (!mFacility.buildAddressDisplay.isNullOrBlank()) {
                    ops.add(
                            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                                            0
                                    )
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, mFacility.buildAddressDisplay)
                                    .build()
                    )
                }

                // The name row is always added, because short_title is known to be non-blank at
                // this point.
                ops.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(
                                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                        rawContactID
                                )
                                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                                .withValue(StructuredName.DISPLAY_NAME, mFacility.short_title)
                                .build()
                )


                // Applies all the inserts in one batch. An exception shows its message in a toast.
                this.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)

                Toast.makeText(this, getFlexibleString(R.string.with_context_added_to_contacts, mFacility.short_title ?: ""), Toast.LENGTH_LONG).show()

            } catch (e: Exception) {
                Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            }

        }
    }

    @OnShowRationale(Manifest.permission.WRITE_CONTACTS)
    internal fun showRationaleFacilityContacts(request: PermissionRequest) {
        AlertDialog.Builder(this)
                .setMessage(R.string.permission_writecontacts_rationale)
                .setPositiveButton(getString(R.string.permissions_allow)) { dialog, button -> request.proceed() }
                .setNegativeButton(getString(R.string.permissions_deny)) { dialog, button -> request.cancel() }
                .show()
    }

    /**
     * The denied and never-ask cases show the same message, and no contact is written.
     */
    @OnPermissionDenied(Manifest.permission.WRITE_CONTACTS)
    internal fun showDeniedFacilityContacts() {
        Toast.makeText(this, R.string.permission_writecontacts_denied, Toast.LENGTH_SHORT).show()
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_CONTACTS)
    internal fun showNeverAskFacilityContacts() {
        Toast.makeText(this, R.string.permission_writecontacts_denied, Toast.LENGTH_SHORT).show()
    }

    companion object {

        private const val TAG = "CCHostActivity"
        /**
         * Used in onCreate when the working locale has no display name to compare and store.
         */
        const val FALLBACK_LOCALE = "en-US"

        /**
         * Request code for the contact picker. It is matched in onActivityResult.
         */
        const val PERMISSIONS_PICK_CONTACT = 5
    }
}
