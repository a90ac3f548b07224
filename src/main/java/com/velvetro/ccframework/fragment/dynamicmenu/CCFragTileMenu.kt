/*
 * Builds a tile-style main menu screen from the host's nav menu. It shows two header logos, a top
 * grid and a bottom grid fed by adapters, and an optional contact selector row taken from the
 * third menu section. onCreateView wires all of these and registers a notification listener that
 * refreshes the badge while the fragment is resumed. onResume, onPause and onStop set the host's
 * left nav button according to the drawer style and notification support, and onDestroyView
 * removes the listener. A grid tap turns its element into an action with makeCCAction and executes
 * the action's subclassAction.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.data.ACNotificaitonList
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuMainAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuSmallAdapter
import com.velvetro.ccframework.ccapi.CCAPIContentProvider
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.util.CCPrefsHelper
import com.velvetro.ccframework.util.SelectedContact
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView

/**
 * If ccHost is null when the view is created, the layout is returned with only the logos
 * attempted: no grids, selector or listener are set up.
 */
class CCFragTileMenu : CCBaseFragment() {
    override val backstackTag: String = TAG

    /**
     * Read from ccHost.navMenu in onCreateView. Its sections are used by position: 0 gives the top
     * logo, 1 the bottom logo and 2 the contact selector.
     */
    private var menu: CCAPIMenu? = null

    /**
     * Kept as fields so the grid click listeners can map a tapped position back to its element
     * through getElement.
     */
    internal var topMenuAdapter: CCTileMenuMainAdapter? = null
    internal var bottomMenuAdapter: CCTileMenuSmallAdapter? = null

    private var btnSelectContact: RelativeLayout? = null
    private var btnSelectContactTitle: TextView? = null
    private var btnSelectContactIcon: TextView? = null
    private var btnSelectContactHeader: TextView? = null
    private var grpSelectContact: LinearLayout? = null

    private var cp: CCAPIContentProvider? = null
    private var selectedContact: SelectedContact? = null

    private var contactSelector: CCAPIElement? = null
    private var ccPrefsHelper: CCPrefsHelper? = null
    /**
     * Held so onDestroyView can remove the same instance that onCreateView registered.
     */
    private var badgeListener: ACNotificaitonList.ACNotificationListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val layout = inflater.inflate(R.layout.ac_frag_main_menu, container, false)

        menu = ccHost?.navMenu
        title = menu?.title ?: ""

        cp = ccHost?.apiContentProvider

        val ivLogoTop = layout.findViewById<ImageView>(R.id.logo_main)
        val gvTop = layout.findViewById(R.id.gridview_main_menu) as ExpandableHeightGridView
        val gvBottom = layout.findViewById<ExpandableHeightGridView>(R.id.gridview_social_media)
        val ivLogoBottom = layout.findViewById<ImageView>(R.id.logo_social_media)
        grpSelectContact = layout.findViewById(R.id.btn_selectable_group)
        btnSelectContact = layout.findViewById(R.id.btn_selectable)
        btnSelectContactTitle = layout.findViewById(R.id.btn_selectable_text)
        btnSelectContactIcon = layout.findViewById(R.id.btn_selectable_icon)
        btnSelectContactHeader = layout.findViewById(R.id.btn_selectable_header)

        try {
            // A null menu, sections or hdr_img makes the !! throw, and an empty list makes get(0)
            // throw. Both are caught, so the logo is hidden instead of the screen crashing.
            cp?.setApiDrawable(Integer.toString(menu?.sections?.get(0)?.hdr_img!!), ivLogoTop)
        } catch (e: Exception) {
            e.printStackTrace()
            ivLogoTop.visibility = View.GONE
        }

        try {
            // Same handling for the second section, which drives the bottom logo.
            cp?.setApiDrawable(Integer.toString(menu?.sections?.get(1)?.hdr_img!!), ivLogoBottom)
        } catch (e: Exception) {
            e.printStackTrace()
            ivLogoBottom.visibility = View.GONE
        }

        // the contact selector, if any, is the first element of the third section
        contactSelector = try {
            menu?.sections?.get(2)?.elements?.get(0)
        } catch (e: IndexOutOfBoundsException) {
            null
        }

        ccHost?.let { ccHost ->
            contactSelector?.let { contactSelector ->
                ccPrefsHelper = ccHost.ccPrefsHelper
                // Starts as the selector's title, which becomes the header. When a stored contact
                // exists, it is reassigned to that contact's title for the button text.
                var contactName: String? = contactSelector.title
                // Button text used when no contact is selected: the subtitle if present, otherwise
                // the localized select label formatted with the title, or with an empty string
                // when the title is null.
                val contactNameOverride = if (contactSelector.subtitle != null) {
                    contactSelector.subtitle
                } else {
                    ccHost.getFlexibleString(R.string.with_context_selectable_contact_label_select, contactSelector.title ?: "")
                }

                grpSelectContact?.visibility = View.VISIBLE

                btnSelectContactHeader?.text = contactName
                btnSelectContactIcon?.setText(ccHost.getIcon(ICONSET_FONTAWESOME, "fa-angle-right"))
                btnSelectContactIcon?.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))

                // Validation runs against the content provider before hasSelectedContact, so the
                // check below sees the validated state.
                ccPrefsHelper?.validateSelectedContact(ccHost.apiContentProvider)
                if (ccPrefsHelper?.hasSelectedContact() == true) {
                    selectedContact = ccPrefsHelper?.getSelectedContact()
                    selectedContact?.let { selectedContact ->
                        contactName = ccHost.apiContentProvider?.getApiContact(selectedContact.contactId)?.title
                        btnSelectContactTitle?.text = contactName

                        // With a stored contact, the selector's own action is reused, but its
                        // ShowView fields are overwritten with the stored contact id and template
                        // id to open that contact directly. Actions that are not ACShowViewAction
                        // do nothing.
                        btnSelectContact?.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                val action = contactSelector.makeCCAction(ccHost)
                                val subAction = action.subclassAction

                                if (subAction is ACShowViewAction) {
                                    firebaseEvent("view_contact_from_main_menu")
                                    subAction.view = "CCSelectableContact"
                                    subAction.resource = selectedContact.contactId
                                    subAction.template = selectedContact.templateId
                                    subAction.title = contactSelector.title
                                    subAction.execute()
                                }
                            }
                        })
                    }
                } else {
                    btnSelectContactTitle?.text = contactNameOverride

                    // Without a stored contact, the selector's action runs with only its title
                    // set, leading the user to pick a contact.
                    btnSelectContact?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val action = contactSelector.makeCCAction(ccHost)
                            val subAction = action.subclassAction

                            if (subAction is ACShowViewAction) {
                                firebaseEvent("select_contact_from_main_menu")
                                subAction.title = contactSelector.title
                                subAction.execute()
                            }
                        }
                    })
                }
            }

            // The listener is added on every view creation and removed with the view; isResumed
            // keeps it from touching the badge while this fragment is not in front.
            badgeListener = object : ACNotificaitonList.ACNotificationListener {
                // Only viewedSizeChange affects the badge, so add and remove are left empty.
                override fun add(note: ACNotification) {

                }

                override fun remove(note: ACNotification) {

                }

                override fun viewedSizeChange() {
                    if (isResumed) updateBadge(ccHost)
                }
            }.also { ccHost.notificationList.addListener(it) }

            // Both grids are built from the same menu, and both are skipped when menu is null.
            if (menu != null) {
                topMenuAdapter = CCTileMenuMainAdapter(menu!!, ccHost)
                gvTop.isFocusable = false
                // isExpanded makes the grid measure all its rows instead of scrolling on its own,
                // so both grids can stack in one layout.
                gvTop.isExpanded = true
                gvTop.adapter = topMenuAdapter
                gvTop.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                    ccHost.hideRightNav()
                    val element = topMenuAdapter?.getElement(position)
                    firebaseEvent("select_from_main_menu", "item" to element?.title)
                    // A null element or a null action executes nothing. The right nav is still
                    // hidden and the event is still logged.
                    val subAction = if (element != null) element.makeCCAction(ccHost)?.subclassAction else null
                    subAction?.execute()
                }

                bottomMenuAdapter = CCTileMenuSmallAdapter(menu!!, ccHost)
                gvBottom.isFocusable = false
                gvBottom.isExpanded = true
                gvBottom.adapter = bottomMenuAdapter
                // The column count equals the item count, so all bottom items sit in one row: for
                // example, 4 items give 4 columns.
                gvBottom.numColumns = if (bottomMenuAdapter != null) bottomMenuAdapter!!.count else 0
                gvBottom.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                    ccHost.hideRightNav()
                    val element = bottomMenuAdapter?.getElement(position)
                    firebaseEvent("select_social_media", "platform" to element?.title)
                    element?.makeCCAction(ccHost)?.subclassAction?.execute()
                }
            }
        }

        return layout
    }

    /**
     * Shows the unviewed count as text, so 3 gives "3". A count of 0 or less gives an empty
     * string, which clears the badge.
     */
    internal fun updateBadge(host: ACHostActivity) {
        val badgeSize = host.notificationList.unviewedSize
        host.setBadgeText(if (badgeSize > 0) badgeSize.toString() else "")
    }

    override fun onResume() {
        super.onResume()
        ccHost?.let { ccHost ->
            ccHost.setRightNavToTutorial()

            // In the drawer style the left button stays the drawer's toggle that buildNavigation
            // set; it is only shown again here (the disclaimer hides it). Otherwise a missing
            // provider or version counts as 0, meaning the notifications button is off.
            if (ccHost.appDef.isDrawer) {
                ccHost.setLeftNavToDrawer()
            } else if ((ccHost.apiContentProvider?.apiVer?.notifications_menu ?: 0) != 0) {
                ccHost.setLeftNavToNotifications()
                // The badge is refreshed here because the listener skips updates while the
                // fragment is not resumed.
                updateBadge(ccHost)
            } else if (ccHost.isTopLevelView) {
                ccHost.hideLeftNav()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The left button is reset to back when leaving so the next screen does not inherit the
        // notifications or hidden state set in onResume (except in the drawer style, where it
        // stays the drawer toggle).
        if (ccHost?.appDef?.isDrawer != true) ccHost?.setLeftNavToBack()
    }

    override fun onStop() {
        super.onStop()
        // Applies the same reset as onPause again on stop.
        if (ccHost?.appDef?.isDrawer != true) ccHost?.setLeftNavToBack()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        badgeListener?.let { ccHost?.notificationList?.removeListener(it) }
    }

    override fun onStart() {
        super.onStart()
        // Reports the screen view on every start using the localized screen name, which is null
        // when there is no host.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_main_menu))
    }

    companion object {
        /**
         * The same tag is used as the fragment's backstack tag.
         */
        private val TAG = "CCFragTileMenu"
    }
}
