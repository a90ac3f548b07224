/*
 * Builds the app's settings screen, which shows rows for notification permission, notification
 * preferences, contacts, location, an API version picker, app info, a main menu button and a
 * privacy policy link. onCreateView inflates the layout and stores the row views in fields. It
 * sets icon glyphs and click handlers and picks which rows to show from the build type and the API
 * version data. onResume reads those same fields to refresh the permission status labels whenever
 * the screen comes back to the front, for example after the user returns from the system settings.
 * All of this setup runs only when ccHost is non-null, so the fields stay null and every later use
 * is a safe no-op if there is no host.
 */
package com.velvetro.ccframework.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.acframework.util.hasLocationAccess
import com.velvetro.ccframework.R
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

class CCFragSettings : CCBaseFragment() {
    /**
     * Copied from the host's app config when the view is created. It may be null if that config is
     * missing. The click handler passes whatever it holds to the open-URL action.
     */
    private var privacyPolicyUrl: String? = null

    /**
     * Each permission row has three views: the clickable row, a disclosure view that shows an icon
     * glyph, and a status label. They are assigned in onCreateView and stay null until then.
     */
    private var btnNotificationPermissions: RelativeLayout? = null
    private var disclosureNotificationPermissions: TextView? = null
    private var labelNotificationPermissionsStatus: TextView? = null

    private var btnContactsPermissions: RelativeLayout? = null
    private var disclosureContactsPermissions: TextView? = null
    private var labelContactsPermissionsStatus: TextView? = null

    private var btnLocationServices: RelativeLayout? = null
    private var disclosureLocationServices: TextView? = null
    private var labelLocationServicesStatus: TextView? = null

    /**
     * This row only becomes visible on non-public builds; showVersionPicker toggles it together
     * with msgVersionPicker.
     */
    private var btnSelectVersion: RelativeLayout? = null
    private var disclosureSelectVersion: TextView? = null
    private var labelSelectVersionStatus: TextView? = null

    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    private var msgAppInfo: TextView? = null
    private var btnPrivacyPolicy: LinearLayout? = null
    private var btnPrivacyPolicyIcon: TextView? = null
    private var msgVersionPicker: TextView? = null

    private var btnNotificationPrefs: RelativeLayout? = null
    private var disclosureNotificationPrefs: TextView? = null
    private var msgNotifications: TextView? = null

    /**
     * The view is inflated with attachToRoot false because the returned view is attached by the
     * fragment machinery. If ccHost is null, the view is returned with no title, no bindings and
     * no handlers.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.ac_frag_settings, container, false)

        ccHost?.let { ccHost ->
            title = ccHost.getString(R.string.title_settings)
            privacyPolicyUrl = ccHost.ccAppConfig?.privacy_policy_url

            msgNotifications = view.findViewById(R.id.msg_notifications)
            btnNotificationPermissions = view.findViewById(R.id.notifications)
            disclosureNotificationPermissions = view.findViewById(R.id.notifications_disclosure)
            labelNotificationPermissionsStatus = view.findViewById(R.id.notifications_status_label)

            btnNotificationPrefs = view.findViewById(R.id.notification_prefs)
            disclosureNotificationPrefs = view.findViewById(R.id.notification_prefs_disclosure)

            btnContactsPermissions = view.findViewById(R.id.contacts)
            disclosureContactsPermissions = view.findViewById(R.id.contacts_disclosure)
            labelContactsPermissionsStatus = view.findViewById(R.id.contacts_status_label)

            btnLocationServices = view.findViewById(R.id.location)
            disclosureLocationServices = view.findViewById(R.id.location_disclosure)
            labelLocationServicesStatus = view.findViewById(R.id.location_status_label)

            msgVersionPicker = view.findViewById(R.id.msg_version_picker)
            btnSelectVersion = view.findViewById(R.id.version_picker)
            disclosureSelectVersion = view.findViewById(R.id.version_picker_disclosure)
            labelSelectVersionStatus = view.findViewById(R.id.version_picker_status_label)

            btnMainMenu = view.findViewById(R.id.btn_main_menu)
            iconBtnMainMenu = view.findViewById(R.id.btn_main_menu_icon)
            msgAppInfo = view.findViewById(R.id.msg_app_info)
            btnPrivacyPolicy = view.findViewById(R.id.btn_privacy_policy)
            btnPrivacyPolicyIcon = view.findViewById(R.id.btn_privacy_policy_icon)

            // The disclosure text comes from the fontawesome icon set, so each icon view gets the
            // fontawesome typeface as well. The typeface is null when typefaceManager is null.
            disclosureNotificationPermissions?.let { disclosureNotificationPermissions ->
                disclosureNotificationPermissions.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            }
            disclosureNotificationPermissions?.let { disclosureNotificationPermissions ->
                disclosureNotificationPermissions.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            }
            btnNotificationPermissions?.setOnClickListener {
                ccHost.gotoNotificationSettings()
            }
            // This sets the first value shown; onResume sets the label again, so a change made in
            // system settings appears on return.
            labelNotificationPermissionsStatus?.let {
                it.text = if (ccHost.notificaitonsEnabled) {
                    this.getString(R.string.permissions_allow)
                } else {
                    this.getString(R.string.permissions_deny)
                }
            }

            disclosureNotificationPrefs?.let { disclosureNotificationPrefs ->
                disclosureNotificationPrefs.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            }
            disclosureNotificationPrefs?.let { disclosureNotificationPrefs ->
                disclosureNotificationPrefs.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            }
            // Each tap builds a new CCNotificationSettingsFragment and pushes it onto the
            // navigation stack rather than replacing this screen.
            btnNotificationPrefs?.setOnClickListener {
                val showViewAction = ACShowViewAction(ccHost)
                showViewAction.fragment = CCNotificationSettingsFragment()
                showViewAction.mode = "push"
                showViewAction.execute()
            }

            disclosureContactsPermissions?.let { disclosureContactsPermissions ->
                disclosureContactsPermissions.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            }
            disclosureContactsPermissions?.let { disclosureContactsPermissions ->
                disclosureContactsPermissions.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            }
            // Opens the system app-details screen for this package, using a URI of the form
            // "package:<packageName>", where the user can change contact permissions. The new
            // state is shown by onResume when the user comes back.
            btnContactsPermissions?.setOnClickListener {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", ccHost.packageName, null)
                intent.data = uri
                startActivity(intent)
            }

            disclosureLocationServices?.let { disclosureLocationServices ->
                disclosureLocationServices.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            }
            disclosureLocationServices?.let { disclosureLocationServices ->
                disclosureLocationServices.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            }
            // Location uses the same app-details screen as contacts, so its label also only
            // updates in onResume.
            btnLocationServices?.setOnClickListener {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", ccHost.packageName, null)
                intent.data = uri
                startActivity(intent)
            }

            // The label becomes the app name, a newline, the version label and the versionName. If
            // the package lookup throws NameNotFoundException, only the app name is shown.
            try {
                val versionLbl = ccHost.getString(R.string.stringbuilder_version)
                val packageInfo = ccHost.packageManager.getPackageInfo(ccHost.packageName, 0)
                msgAppInfo?.text = "${ccHost.getString(R.string.app_name)}\n$versionLbl ${packageInfo.versionName}"
            } catch (nameNotFoundException: PackageManager.NameNotFoundException) {
                msgAppInfo?.text = ccHost.getString(R.string.app_name)
            }
            iconBtnMainMenu?.let { iconBtnMainMenu ->
                iconBtnMainMenu.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            }
            iconBtnMainMenu?.let { iconBtnMainMenu ->
                iconBtnMainMenu.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-th")
            }
            // popToRoot is a host method; this button calls it to return from settings.
            btnMainMenu?.setOnClickListener {
                ccHost.popToRoot()
            }

            btnPrivacyPolicyIcon?.let { btnPrivacyPolicyIcon ->
                btnPrivacyPolicyIcon.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
            }
            btnPrivacyPolicyIcon?.let { btnPrivacyPolicyIcon ->
                btnPrivacyPolicyIcon.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-info-circle")
            }
            // privacyPolicyUrl is read when the button is tapped, so the URL used is the one
            // captured in onCreateView.
            btnPrivacyPolicy?.setOnClickListener {
                val openUrlAction = ACOpenURLAction(ccHost)
                openUrlAction.url = privacyPolicyUrl
                openUrlAction.execute()
            }

            // Public builds hide the picker. Other builds have three outcomes: a preview build on
            // a "50_CL_QA" version shows a locked row; any other build with a selected version row
            // shows a navigable row; a build with no selected row shows a locked row built from
            // apiVer.
            if (!ccHost.isPubBuild()) {
                val versionRow = ccHost.apiContentProvider?.getSelectedApiVersionRow()
                if (versionRow != null) {
                    labelSelectVersionStatus?.text = versionRow.displayName
                    // Preview builds on a QA version cannot switch versions
                    if (ccHost.isPrevBuild() && versionRow.version.status == "50_CL_QA") {
                        // In this branch no disclosure icon and no click listener are set, so the
                        // row shows the version greyed out and does nothing when tapped.
                        labelSelectVersionStatus?.setTextColor(ContextCompat.getColor(ccHost, R.color.grayedout))
                        showVersionPicker(true, ccHost.getString(R.string.tagline_prev_version))
                    } else {
                        // Only this branch makes the row navigable, by adding the arrow glyph and
                        // a push to CCFragSelectVersion.
                        disclosureSelectVersion?.let { disclosureSelectVersion ->
                            disclosureSelectVersion.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
                        }
                        disclosureSelectVersion?.let { disclosureSelectVersion ->
                            disclosureSelectVersion.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
                        }
                        btnSelectVersion?.setOnClickListener {
                            ccHost.showFragment(CCFragSelectVersion(), ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                        }
                        // No tagline is passed here, so msgVersionPicker keeps the text it has
                        // from the layout.
                        showVersionPicker(true)
                    }
                } else {
                    // The label reads "<status> ~ <id> <major>.<minor>.<rev>", with the status
                    // replaced by "Preview" on preview builds. For example, status "Live", id 7
                    // and version 2.1.0 give "Live ~ 7 2.1.0". The row gets no click listener, so
                    // it is informational only.
                    val apiVer = ccHost.apiContentProvider?.apiVer
                    labelSelectVersionStatus?.text = "${if (ccHost.isPrevBuild()) "Preview" else apiVer?.status} ~ ${apiVer?.id} ${apiVer?.major}.${apiVer?.minor}.${apiVer?.rev}"
                    labelSelectVersionStatus?.setTextColor(ContextCompat.getColor(ccHost, R.color.grayedout))
                    showVersionPicker(true, ccHost.getString(R.string.tagline_prev_version))

                }
            } else {
                showVersionPicker(false)
            }

            // The elvis operator treats a missing provider, a missing apiVer or a null
            // notifications_menu as 0. Any of these hides both notification rows and their header
            // message, leaving the other rows visible.
            if ((ccHost.apiContentProvider?.apiVer?.notifications_menu ?: 0) == 0) {
                btnNotificationPermissions?.visibility = View.GONE
                btnNotificationPrefs?.visibility = View.GONE
                msgNotifications?.visibility = View.GONE
            }
        }

        return view
    }

    /**
     * Hiding uses GONE, so the rows take no layout space. When showing, a null tagline leaves the
     * message's current text unchanged rather than clearing it.
     */
    private fun showVersionPicker(show: Boolean, tagline: String? = null) {
        if (show) {
            btnSelectVersion?.visibility = View.VISIBLE
            msgVersionPicker?.visibility = View.VISIBLE
            if (tagline != null) {
                msgVersionPicker?.text = tagline
            }
        } else {
            btnSelectVersion?.visibility = View.GONE
            msgVersionPicker?.visibility = View.GONE
        }
    }

    /**
     * This runs on every resume, including the first one after onCreateView. Because of that,
     * permission changes made in the system settings screens opened above are reflected without
     * rebuilding the view.
     */
    override fun onResume() {
        super.onResume()
        ccHost?.let { ccHost ->
            val readContactsPermission = ContextCompat.checkSelfPermission(ccHost, Manifest.permission.READ_CONTACTS)
            val writeContactsPermission = ContextCompat.checkSelfPermission(ccHost, Manifest.permission.WRITE_CONTACTS)
            // The two contact permissions map to four labels: both granted gives "granted", read
            // only, write only, and neither. Only the last case is drawn in the greyed-out color.
            if (PackageManager.PERMISSION_GRANTED == readContactsPermission && PackageManager.PERMISSION_GRANTED == writeContactsPermission) {
                labelContactsPermissionsStatus?.text = ccHost.getString(R.string.permissions_granted)
                labelContactsPermissionsStatus?.setTextColor(ContextCompat.getColor(ccHost, R.color.primaryText))
            } else if (PackageManager.PERMISSION_GRANTED == readContactsPermission) {
                labelContactsPermissionsStatus?.text = ccHost.getString(R.string.permissions_read_only)
                labelContactsPermissionsStatus?.setTextColor(ContextCompat.getColor(ccHost, R.color.primaryText))
            } else if (PackageManager.PERMISSION_GRANTED == writeContactsPermission) {
                labelContactsPermissionsStatus?.text = ccHost.getString(R.string.permissions_write_only)
                labelContactsPermissionsStatus?.setTextColor(ContextCompat.getColor(ccHost, R.color.primaryText))
            } else {
                labelContactsPermissionsStatus?.text = ccHost.getString(R.string.permissions_not_granted)
                labelContactsPermissionsStatus?.setTextColor(ContextCompat.getColor(ccHost, R.color.grayedout))
            }

            // The notification label is refreshed here as well because the notification setting
            // can change while the user is outside the app.
            labelNotificationPermissionsStatus?.let {
                it.text = if (ccHost.notificaitonsEnabled) {
                    this.getString(R.string.permissions_allow)
                } else {
                    this.getString(R.string.permissions_deny)
                }
            }

            // hasLocationAccess is an extension on the host. Its result chooses between the
            // granted and not-granted label and color.
            if (ccHost.hasLocationAccess()) {
                labelLocationServicesStatus?.text = ccHost.getString(R.string.permissions_granted)
                labelLocationServicesStatus?.setTextColor(ContextCompat.getColor(ccHost, R.color.primaryText))
            } else {
                labelLocationServicesStatus?.text = ccHost.getString(R.string.permissions_not_granted)
                labelLocationServicesStatus?.setTextColor(ContextCompat.getColor(ccHost, R.color.grayedout))
            }

            labelNotificationPermissionsStatus?.let {
                it.text = if (ccHost.notificaitonsEnabled) {
                    this.getString(R.string.permissions_allow)
                } else {
                    this.getString(R.string.permissions_deny)
                }
            }
        }
    }

    companion object {
        private const val TAG = "CCFragSettings"
        /**
         * Public constant naming this screen. TAG stays private to this class.
         */
        const val VIEW_NAME = "CCSettings"
    }
}
