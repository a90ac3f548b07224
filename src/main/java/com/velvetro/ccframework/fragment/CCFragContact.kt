/*
 * Shows one contact screen from a contact view model and lets the user act on it. onCreateView
 * fills the header texts, the hero image or round thumbnail, the button grid and up to twenty
 * field rows. Each row is a ContactElement bound to the layout slot with the same index. For
 * selectable contacts, a toggle button and the host's right nav reflect whether this contact is
 * stored as the selected one in CCPrefsHelper, and dialogs change that choice. The add-to-contacts
 * button goes through a WRITE_CONTACTS permission check before one batch writes a new device
 * contact.
 */
package com.velvetro.ccframework.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.ContentProviderOperation
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.RawContacts
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.data.action.ACShowMapAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.CCButtonContactAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewModel
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPISelectableContactViewModel
import com.velvetro.ccframework.util.CCPrefsHelper
import com.velvetro.ccframework.util.SelectedContact
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import de.hdodenhof.circleimageview.CircleImageView
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_IONICONS

/**
 * The dispatcher annotation lets the methods below marked NeedsPermission, OnShowRationale,
 * OnPermissionDenied and OnNeverAskAgain be driven through addDirectoryDetailWithPermissionCheck
 * and the two-argument onRequestPermissionsResult.
 */
@RuntimePermissions
class CCFragContact : CCBaseFragment() {

    /**
     * Set through setModel before the view is created. If it is still null in onCreateView, the
     * screen keeps only the generic title. Its runtime type (selectable or not) switches on the
     * selection UI here and in onResume.
     */
    var viewModel: CCAPIContactViewModel? = null
        private set
    /**
     * Rebuilt by fillElements on every onCreateView, so it only holds rows bound to the current
     * root view.
     */
    private var contactFields: MutableList<ContactElement>? = null
    /**
     * The selectable button and its icon and text are looked up on every onCreateView. They stay
     * null before that, and setUISelected updates them through safe calls.
     */
    private var btnSelectable: LinearLayout? = null
    private var iconBtnSelectable: TextView? = null
    private var titleBtnSelectable: TextView? = null

    /**
     * Assigned only for selectable contacts, so for a plain contact every ccPrefsHelper?. call
     * here does nothing.
     */
    internal var ccPrefsHelper: CCPrefsHelper? = null
    /**
     * Created only when the model has buttons. The grid's click listener reads it to map a
     * position back to its element.
     */
    internal var adapter: CCButtonContactAdapter? = null

    /**
     * Builds the screen top-down: header texts, optional selection UI, images, the add-to-contacts
     * and main-menu buttons, the action grid, then the field rows. A missing host or model returns
     * the bare inflated layout early.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val rootView = inflater.inflate(R.layout.ac_frag_contact, container, false)

        // Logged before the null checks below, so the item name can be null.
        firebaseEvent("view_contact", "item_name" to viewModel?.title)

        val imgHero = rootView.findViewById<ImageView>(R.id.img_hero)
        val imgThumbnail = rootView.findViewById<CircleImageView>(R.id.img_thumbnail_circle)

        val titleMain = rootView.findViewById<TextView>(R.id.txt_title)
        val subtitleMain = rootView.findViewById<TextView>(R.id.txt_subtitle)
        val descriptionMain = rootView.findViewById<TextView>(R.id.txt_description)
        val messageMain = rootView.findViewById<TextView>(R.id.txt_message)
        val badgeMessage = rootView.findViewById<LinearLayout>(R.id.badge_message)
        val listButtons = rootView.findViewById<ExpandableHeightGridView>(R.id.list_btn)

        btnSelectable = rootView.findViewById(R.id.btn_selectable)
        iconBtnSelectable = rootView.findViewById(R.id.btn_selectable_icon)
        titleBtnSelectable = rootView.findViewById(R.id.btn_selectable_text)

        // The host is needed for strings, icons and typefaces; without it nothing after this point
        // is filled in.
        val ccHost = ccHost ?: return rootView

        // The generic title is set first, so it stays when the model is missing, and the
        // selectable branch replaces it with the label.
        title = ccHost.getString(R.string.title_contact)
        val vModel = viewModel ?: return rootView
        // This block runs only for selectable contacts. It shows the selectable button, syncs the
        // right nav and makes the label the screen's title.
        if (viewModel is CCAPISelectableContactViewModel) {
            // The cast is needed because the smart cast above applies to the property viewModel,
            // not to the local vModel.
            val selVModel = vModel as CCAPISelectableContactViewModel
            ccPrefsHelper = ccHost.ccPrefsHelper
            // Ids captured once here. The click listener checks the stored selection against these
            // same ids every time it runs, so the dialog matches the current state.
            val cId = vModel.contact?.iid
            val tId = vModel.template?.iid
            val label = vModel.label

            btnSelectable?.setVisibility(View.VISIBLE)
            // Syncs the button and right nav to the stored state before the user can tap anything.
            updateRightNav( selVModel )

            btnSelectable?.setOnClickListener {
                // The probe carries only the two ids, with a null label.
                if (ccPrefsHelper?.isSelectedContact(SelectedContact(cId, tId, null)) == true) {
                    showSelectableContactDialogRemove(label)
                } else {
                    showSelectableContactDialogSelect(label)
                }
            }

            title = label
        }

        titleMain.text = vModel.title

        val subtitle = vModel.subtitle
        // Optional texts hide their view when null or empty; otherwise the view keeps its inflated
        // visibility.
        if (subtitle.isNullOrEmpty()) {
            subtitleMain.visibility = View.GONE
        } else {
            subtitleMain.text = vModel.subtitle
        }

        val description = vModel.description
        if (description.isNullOrEmpty()) {
            descriptionMain.visibility = View.GONE
        } else {
            descriptionMain.text = vModel.description
        }

        val message = vModel.message
        // An empty message hides the whole badge, not just the text view.
        if (message.isNullOrEmpty()) {
            badgeMessage.visibility = View.GONE
        } else {
            messageMain.text = vModel.message
        }

        val btnAddToContacts = rootView.findViewById<LinearLayout>(R.id.btn_add_to_contacts)
        val btnAddToContactsIcon = rootView.findViewById<TextView>(R.id.btn_add_to_contacts_icon)
        // The glyph comes from the Font Awesome iconset and only draws correctly with the typeface
        // set on the next line.
        btnAddToContactsIcon.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-plus")
        btnAddToContactsIcon.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))

        val btnMainMenu = rootView.findViewById<LinearLayout>(R.id.btn_main_menu)
        val btnMainMenuIcon = rootView.findViewById<TextView>(R.id.btn_main_menu_icon)
        btnMainMenuIcon.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
        btnMainMenuIcon.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-th");
        // Returns the host to its root screen.
        btnMainMenu.setOnClickListener {
            ccHost.popToRoot()
        }

        // Any exception while loading images hides both image views instead of crashing the
        // screen.
        try {
            Log.e(TAG, "Hero filename=" + vModel.filename_img_hero)
            // The thumbnail is only used when no hero image could be set
            if (ccHost.apiContentProvider?.setApiDrawable(vModel.filename_img_hero ?: "", imgHero) != true) {
                Log.i(TAG, "Thumbnail filename=" + vModel.filename_img_thumbnail)
                // A null filename is passed on as an empty string. A null result, which happens
                // when there is no content provider, counts as failure and hides the thumbnail.
                val didSetThumbDrawable = ccHost.apiContentProvider?.setRoundedApiDrawable(vModel.filename_img_thumbnail ?: "", imgThumbnail)
                Log.i(TAG, "didSetThumbDrawable=$didSetThumbDrawable")
                if (didSetThumbDrawable == true) {
                    imgThumbnail.visibility = View.VISIBLE
                } else {
                    imgThumbnail.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            imgHero.visibility = View.GONE
            imgThumbnail.visibility = View.GONE
        }

        // Logs the tap, then starts the permission-checked write. The write itself runs only once
        // WRITE_CONTACTS is granted.
        btnAddToContacts.setOnClickListener {
            firebaseEvent("connect_to_contact",
                    "contact" to vModel.title,
                    "mode" to ccHost.getString(R.string.analytics_event_value_address_book))

            tryAddDirectoryDetail()
        }

        val contactButtons = vModel.buttons

        if (!contactButtons.isNullOrEmpty()) {
            adapter = CCButtonContactAdapter(ccHost, contactButtons)
            // Expanded mode makes the grid measure all its rows instead of scrolling on its own,
            // so every button shows inside the page.
            listButtons.isFocusable = false
            listButtons.isExpanded = true
            listButtons.adapter = adapter
            // The action runs before the event is logged, so an action that throws skips the log.
            // The catch keeps the failure from reaching the UI thread.
            listButtons.onItemClickListener = AdapterView.OnItemClickListener { parent, view1, position, id ->
                val element = adapter?.getElement(position)
                try {
                    element?.makeCCAction(ccHost)?.subclassAction?.execute()
                    firebaseEvent("connect_to_contact",
                            "contact" to vModel.title,
                            "mode" to element?.title)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The grid is shown only in this branch, so with no buttons its visibility stays as in
            // the layout.
            listButtons.visibility = View.VISIBLE
        }

        // Runs after the header so the field rows are bound to the same root view that is
        // returned.
        fillElements(rootView)

        return rootView
    }

    /**
     * Reads the stored selection for this contact's ids and passes true or false to setUISelected,
     * which draws the matching state.
     */
    private fun updateRightNav(vModel: CCAPISelectableContactViewModel) {
        val cId = vModel.contact?.iid
        val tId = vModel.template?.iid
        val label = vModel.label
        Log.e(TAG, "SETTING Right Nav to Selector" )
        if (ccPrefsHelper?.isSelectedContact(SelectedContact(cId, tId, null)) == true) {
            setUISelected(true, label)
        } else {
            setUISelected(false, label)
        }
    }

    /**
     * Draws one selection state: a filled or empty favourite glyph, the host's right nav in the
     * same state, and a "my" or "select" label text. It casts viewModel to the selectable type, so
     * it must only be called for selectable contacts. The right nav gets the label parameter,
     * while the text is built from the model's label.
     */
    internal fun setUISelected(isSelected: Boolean, label: String) {
        val ccHost = ccHost ?: return
        iconBtnSelectable?.typeface = ccHost.typefaceManager?.getTypefaceSafe("ionicons")
        if (isSelected) {
            iconBtnSelectable?.text = ccHost.getIcon(ICONSET_IONICONS, ccHost.getString(R.string.icon_favorite_selected))
            ccHost.setRightNavToSelector(true, this, label)
            titleBtnSelectable?.text = ccHost.getFlexibleString(R.string.with_context_selectable_contact_label_my, (viewModel as CCAPISelectableContactViewModel).label)
        } else {
            iconBtnSelectable?.text = ccHost.getIcon(ICONSET_IONICONS, ccHost.getString(R.string.icon_favorite_unselected))
            ccHost.setRightNavToSelector(false, this, label)
            titleBtnSelectable?.text = ccHost.getFlexibleString(R.string.with_context_selectable_contact_label_select, (viewModel as CCAPISelectableContactViewModel).label)
        }
    }

    /**
     * Confirm dialog for removing the selection. Only the positive button changes anything: it
     * logs, clears the stored selected contact and redraws the unselected state. Cancel just
     * closes.
     */
    fun showSelectableContactDialogRemove(mLabel: String) {
        val ccHost = ccHost ?: return

        MaterialDialog(ccHost).show {
            title(text = ccHost.getFlexibleString(R.string.with_context_selectable_contact_label_select, mLabel))
            // The label is lower-cased so it reads naturally inside the message sentence.
            message(text = ccHost.getFlexibleString(R.string.with_context_selectable_contact_label_message,mLabel.toLowerCase()))
            positiveButton(text = ccHost.getFlexibleString(R.string.with_context_selectable_contact_label_remove,mLabel)) {
                firebaseEvent("deselect_contact", "item_name" to viewModel?.contact?.title)
                // Clears the stored selection as a whole; no ids are passed, so it does not check
                // that the stored contact is this one.
                ccPrefsHelper?.clearSelectedContact()
                setUISelected(false, mLabel)
            }
            negativeButton(text = ccHost.getString(R.string.alert_btn_cancel)) {

            }
        }
    }

    /**
     * Confirm dialog for choosing this contact. The positive button stores the contact id,
     * template id and label, then redraws the selected state, so the next tap opens the remove
     * dialog.
     */
    fun showSelectableContactDialogSelect(mLabel: String) {
        val ccHost = ccHost ?: return

        MaterialDialog(ccHost).show {
            title(text = ccHost.getFlexibleString(R.string.with_context_selectable_contact_label_select, mLabel))
            message(text = ccHost.getFlexibleString(R.string.with_context_selectable_contact_label_message, mLabel.toLowerCase()))
            positiveButton(text = ccHost.getFlexibleString(R.string.with_context_selectable_contact_label_select,mLabel)) {
                firebaseEvent("select_contact", "item_name" to viewModel?.contact?.title)
                ccPrefsHelper?.setSelectedContact(SelectedContact(viewModel?.contact?.iid, viewModel?.template?.iid, mLabel))
                setUISelected(true, mLabel)
            }
            negativeButton(text = ccHost.getString(R.string.alert_btn_cancel)) {

            }
        }
    }

    /**
     * Must be called before onCreateView. When this method returns, viewModel is the argument
     * itself, and its runtime type decides whether the selectable UI appears.
     */
    fun setModel(viewModel: CCAPIContactViewModel) {
        if (viewModel is CCAPISelectableContactViewModel) {
            this.viewModel = CCAPISelectableContactViewModel()
        }
        this.viewModel = viewModel
    }

    /**
     * Creates one ContactElement per model field. Field i goes to layout slot i+1 by reading index
     * i of each id table; for example the third field (i = 2) uses element_3, element_3_btn,
     * element_3_icon and so on. Null fields give an empty list, so no slot is bound.
     */
    private fun fillElements(v: View) {
        val fields = viewModel?.fields

        if (fields != null) {
            contactFields = ArrayList()
            for ((i, element) in fields.withIndex()) {
                // Constructor order is container, button container, icon, title, content, button
                // icon, button text. It differs from the declaration order of the id tables, so
                // check it when changing either.
                val field = ContactElement(v, element, containers[i], containerBtns[i], icons[i], titles[i], contents[i], iconBtns[i], textBtns[i])
                contactFields?.add(field)
            }
        } else {
            contactFields = ArrayList()
        }
    }

    /**
     * Binds one API element to one layout slot: it shows the slot, wires its tap to the element's
     * action, fills the icon, title and subtitle, and for map actions adds a directions button.
     * Fields keep the looked-up views. Without a host, the slot is shown but left unfilled.
     */
    internal inner class ContactElement(view: View, element: CCAPIElement, containerId: Int, containerBtnId: Int, iconId: Int, titleId: Int, contentId: Int, iconBtnId: Int, textBtnId: Int) {
        internal var container: LinearLayout
        internal var icon: TextView? = null
        internal var title: TextView? = null
        internal var content: TextView? = null
        internal var containerBtn: LinearLayout? = null
        internal var iconBtn: TextView? = null
        internal var textBtn: TextView? = null

        init {
            container = view.findViewById<View>(containerId) as LinearLayout
            // Made visible before the host check, so the slot shows even if the rest of the
            // binding is skipped.
            container.visibility = View.VISIBLE

            val ccHost = ccHost
            if (ccHost != null) {
                // The action is built once here and reused by every tap on this row.
                val subclassAction = element.makeCCAction(ccHost).subclassAction

                container.setOnClickListener {
                    firebaseEvent("connect_to_contact",
                            "contact" to viewModel?.title,
                            "mode" to element.title)

                    subclassAction.execute()
                }

                icon = view.findViewById(iconId)
                // An icon is drawn only when both name and font name are present. A missing
                // iconset falls back to 0. A colour string such as "#FF0000" is parsed to red;
                // without a colour the layout's text colour stays.
                if (element.icon?.name != null) {
                    if (element.icon?.font_name != null) {
                        icon?.text = ccHost.getIcon(element.icon?.iconset ?: 0, element.icon?.name)
                        icon?.setTypeface(element.icon?.getTypeface(ccHost))
                        if (element.icon?.color != null) {
                            icon?.setTextColor(Color.parseColor(element.icon?.color))
                        }
                    }
                }

                title = view.findViewById(titleId)
                // Null title or subtitle leaves the layout's existing text in place rather than
                // clearing it.
                if (element.title != null) {
                    title?.text = element.title
                }

                content = view.findViewById(contentId)
                if (element.subtitle != null) {
                    content?.text = element.subtitle
                }

                // Either map action type string gets the extra directions button.
                if (subclassAction.type == ACShowMapAction.ACTION_TYPE_SHOW_MAP || subclassAction.type == "ccShowMap") {
                    containerBtn = view.findViewById(containerBtnId)
                    containerBtn?.visibility = View.VISIBLE
                    // Forwarding to the row's own click means the directions button logs the same
                    // event and runs the same map action.
                    containerBtn?.setOnClickListener { container.performClick() }

                    iconBtn = view.findViewById(iconBtnId)
                    textBtn = view.findViewById(textBtnId)
                    textBtn?.text = ccHost.getString(R.string.btn_get_directions)
                    iconBtn?.text = ccHost.getIcon(ICONSET_FONTAWESOME, "fa-map-o")
                    iconBtn?.setTypeface(ccHost.typefaceManager?.getTypefaceSafe("fontawesome"))
                }
            }
        }
    }

    /**
     * Entry point from the add button; the generated WithPermissionCheck wrapper either runs
     * addDirectoryDetail or starts the permission request and rationale flow.
     */
    internal fun tryAddDirectoryDetail() {
        addDirectoryDetailWithPermissionCheck()
    }

    /**
     * Builds one batch that inserts a new raw contact with no account type or name, then one data
     * row per non-null phone, email and address, then the display name. Every data row
     * back-references the raw contact at index 0 so it attaches to the row being created. Example:
     * a contact with a mobile number and an email gives four operations: raw contact, mobile,
     * email, name. Any failure is shown as a short toast.
     */
    @NeedsPermission(Manifest.permission.WRITE_CONTACTS)
    internal fun addDirectoryDetail() {
        try {
            val ops = ArrayList<ContentProviderOperation>();

            // Position of the raw contact insert, referenced by the name row below
            var idx = ops.size

            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .build());

            // The contact is read again before each block, and the value written is read again
            // from viewModel inside the builder.
            var contact = viewModel?.contact
            if (contact?.office_phone != null) {
                // Office, mobile, other and home numbers map to the Phone types WORK, WORK_MOBILE,
                // OTHER and HOME, in that order of insertion.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, viewModel?.contact?.office_phone)
                        .withValue(Phone.TYPE, Phone.TYPE_WORK)
                        .build());
            }

            contact = viewModel?.contact
            if (contact?.mobile_phone != null) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, viewModel?.contact?.mobile_phone)
                        .withValue(Phone.TYPE, Phone.TYPE_WORK_MOBILE)
                        .build());
            }

            contact = viewModel?.contact
            if (contact?.other_phone != null) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, viewModel?.contact?.other_phone)
                        .withValue(Phone.TYPE, Phone.TYPE_OTHER)
                        .build());
            }

            contact = viewModel?.contact
            if (contact?.home_phone != null) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, viewModel?.contact?.home_phone)
                        .withValue(Phone.TYPE, Phone.TYPE_HOME)
                        .build());
            }

            contact = viewModel?.contact
            if (contact?.email != null) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, viewModel?.contact?.email)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .build());
            }

            contact = viewModel?.contact
            // Only the formatted address column is written. buildFormattedMapAddress is called
            // twice, once to test and once for the value.
            if (contact?.buildFormattedMapAddress() != null) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, viewModel?.contact?.buildFormattedMapAddress())
                        .build());
            }

            // The name comes from the model's title, not from the contact, and this row is always
            // added, even if the title is null.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, idx)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, viewModel?.title)
                    .build());

            // applyBatch runs all operations in one call. If it throws, no success toast is shown
            // and the catch shows the error.
            ccHost?.contentResolver?.applyBatch(ContactsContract.AUTHORITY, ops);

            // The success text includes the model title, or an empty string when it is null.
            Toast.makeText(ccHost, ccHost?.getFlexibleString(R.string.with_context_added_to_contacts,viewModel?.title ?: ""), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Shows the exception's own message, which may be null.
            Toast.makeText(ccHost, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the dispatcher, which runs addDirectoryDetail once the permission is
        // granted, or the denied / never-ask handler.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Shown before re-asking after an earlier denial. Allow continues the system request, and Deny
     * cancels it so the denied handler runs.
     */
    @OnShowRationale(Manifest.permission.WRITE_CONTACTS)
    internal fun showRationaleForAddDirectoryDetail(request: PermissionRequest) {
        AlertDialog.Builder(ccHost)
                .setMessage(R.string.permission_writecontacts_rationale)
                .setPositiveButton(R.string.permissions_allow, { dialog, button -> request.proceed() })
                .setNegativeButton(R.string.permissions_deny, { dialog, button -> request.cancel() })
                .show()
    }

    /**
     * Runs when the user refuses WRITE_CONTACTS; the contact is not written.
     */
    @OnPermissionDenied(Manifest.permission.WRITE_CONTACTS)
    internal fun showDeniedForAddDirectoryDetail() {
        Toast.makeText(ccHost, R.string.permission_writecontacts_denied, Toast.LENGTH_LONG).show()
    }

    /**
     * Runs when the system will no longer show the prompt; only a toast is shown, and later taps
     * come back here.
     */
    @OnNeverAskAgain(Manifest.permission.WRITE_CONTACTS)
    internal fun showNeverAskForAddDirectoryDetail() {
        Toast.makeText(ccHost, R.string.permission_writecontacts_neverask, Toast.LENGTH_SHORT).show()
    }

    /**
     * Logs a screen view on every start, including returns from other screens.
     */
    override fun onStart() {
        super.onStart()
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_contact))
    }

    /**
     * Shows the right nav again and redraws the selection from the stored prefs each time the
     * screen resumes, so it matches any change made while the screen was not in front.
     */
    override fun onResume() {
        super.onResume()

        if (viewModel is CCAPISelectableContactViewModel) {
            ccHost?.showRightNav()
            updateRightNav( (viewModel as CCAPISelectableContactViewModel) );
        }
    }

    /**
     * TAG is used for the log lines in this class.
     */
    companion object {
        private const val TAG = "CCFragContact"
        const val VIEW_NAME = "CCContact"
        const val VIEW_NAME_ALT = "CCSelectableContact"
    }

    /**
     * Layout ids for the twenty field slots. Number n matches element_n in the layout.
     */
    private val container1 = R.id.element_1
    private val container2 = R.id.element_2
    private val container3 = R.id.element_3
    private val container4 = R.id.element_4
    private val container5 = R.id.element_5
    private val container6 = R.id.element_6
    private val container7 = R.id.element_7
    private val container8 = R.id.element_8
    private val container9 = R.id.element_9
    private val container10 = R.id.element_10
    private val container11 = R.id.element_11
    private val container12 = R.id.element_12
    private val container13 = R.id.element_13
    private val container14 = R.id.element_14
    private val container15 = R.id.element_15
    private val container16 = R.id.element_16
    private val container17 = R.id.element_17
    private val container18 = R.id.element_18
    private val container19 = R.id.element_19
    private val container20 = R.id.element_20

    /**
     * Index i holds slot i+1. All seven id tables use this same order so fillElements can index
     * them together.
     */
    private val containers = intArrayOf(container1, container2, container3, container4, container5, container6, container7, container8, container9, container10, container11, container12, container13, container14, container15, container16, container17, container18, container19, container20)

    private val icon1 = R.id.element_1_icon
    private val icon2 = R.id.element_2_icon
    private val icon3 = R.id.element_3_icon
    private val icon4 = R.id.element_4_icon
    private val icon5 = R.id.element_5_icon
    private val icon6 = R.id.element_6_icon
    private val icon7 = R.id.element_7_icon
    private val icon8 = R.id.element_8_icon
    private val icon9 = R.id.element_9_icon
    private val icon10 = R.id.element_10_icon
    private val icon11 = R.id.element_11_icon
    private val icon12 = R.id.element_12_icon
    private val icon13 = R.id.element_13_icon
    private val icon14 = R.id.element_14_icon
    private val icon15 = R.id.element_15_icon
    private val icon16 = R.id.element_16_icon
    private val icon17 = R.id.element_17_icon
    private val icon18 = R.id.element_18_icon
    private val icon19 = R.id.element_19_icon
    private val icon20 = R.id.element_20_icon

    /**
     * Icon view ids per slot, same order as containers.
     */
    private val icons = intArrayOf(icon1, icon2, icon3, icon4, icon5, icon6, icon7, icon8, icon9, icon10, icon11, icon12, icon13, icon14, icon15, icon16, icon17, icon18, icon19, icon20)

    private val title1 = R.id.element_1_title
    private val title2 = R.id.element_2_title
    private val title3 = R.id.element_3_title
    private val title4 = R.id.element_4_title
    private val title5 = R.id.element_5_title
    private val title6 = R.id.element_6_title
    private val title7 = R.id.element_7_title
    private val title8 = R.id.element_8_title
    private val title9 = R.id.element_9_title
    private val title10 = R.id.element_10_title
    private val title11 = R.id.element_11_title
    private val title12 = R.id.element_12_title
    private val title13 = R.id.element_13_title
    private val title14 = R.id.element_14_title
    private val title15 = R.id.element_15_title
    private val title16 = R.id.element_16_title
    private val title17 = R.id.element_17_title
    private val title18 = R.id.element_18_title
    private val title19 = R.id.element_19_title
    private val title20 = R.id.element_20_title

    /**
     * Title view ids per slot, same order as containers.
     */
    private val titles = intArrayOf(title1, title2, title3, title4, title5, title6, title7, title8, title9, title10, title11, title12, title13, title14, title15, title16, title17, title18, title19, title20)

    private val content1 = R.id.element_1_content
    private val content2 = R.id.element_2_content
    private val content3 = R.id.element_3_content
    private val content4 = R.id.element_4_content
    private val content5 = R.id.element_5_content
    private val content6 = R.id.element_6_content
    private val content7 = R.id.element_7_content
    private val content8 = R.id.element_8_content
    private val content9 = R.id.element_9_content
    private val content10 = R.id.element_10_content
    private val content11 = R.id.element_11_content
    private val content12 = R.id.element_12_content
    private val content13 = R.id.element_13_content
    private val content14 = R.id.element_14_content
    private val content15 = R.id.element_15_content
    private val content16 = R.id.element_16_content
    private val content17 = R.id.element_17_content
    private val content18 = R.id.element_18_content
    private val content19 = R.id.element_19_content
    private val content20 = R.id.element_20_content

    /**
     * Subtitle (content) view ids per slot, same order as containers.
     */
    private val contents = intArrayOf(content1, content2, content3, content4, content5, content6, content7, content8, content9, content10, content11, content12, content13, content14, content15, content16, content17, content18, content19, content20)

    private val containerbtn1 = R.id.element_1_btn
    private val containerbtn2 = R.id.element_2_btn
    private val containerbtn3 = R.id.element_3_btn
    private val containerbtn4 = R.id.element_4_btn
    private val containerbtn5 = R.id.element_5_btn
    private val containerbtn6 = R.id.element_6_btn
    private val containerbtn7 = R.id.element_7_btn
    private val containerbtn8 = R.id.element_8_btn
    private val containerbtn9 = R.id.element_9_btn
    private val containerbtn10 = R.id.element_10_btn
    private val containerbtn11 = R.id.element_11_btn
    private val containerbtn12 = R.id.element_12_btn
    private val containerbtn13 = R.id.element_13_btn
    private val containerbtn14 = R.id.element_14_btn
    private val containerbtn15 = R.id.element_15_btn
    private val containerbtn16 = R.id.element_16_btn
    private val containerbtn17 = R.id.element_17_btn
    private val containerbtn18 = R.id.element_18_btn
    private val containerbtn19 = R.id.element_19_btn
    private val containerbtn20 = R.id.element_20_btn

    /**
     * Directions button container ids per slot; they are used only for rows with a map action.
     */
    private val containerBtns = intArrayOf(containerbtn1, containerbtn2, containerbtn3, containerbtn4, containerbtn5, containerbtn6, containerbtn7, containerbtn8, containerbtn9, containerbtn10, containerbtn11, containerbtn12, containerbtn13, containerbtn14, containerbtn15, containerbtn16, containerbtn17, containerbtn18, containerbtn19, containerbtn20)

    private val iconBtn1 = R.id.element_1_btn_icon
    private val iconBtn2 = R.id.element_2_btn_icon
    private val iconBtn3 = R.id.element_3_btn_icon
    private val iconBtn4 = R.id.element_4_btn_icon
    private val iconBtn5 = R.id.element_5_btn_icon
    private val iconBtn6 = R.id.element_6_btn_icon
    private val iconBtn7 = R.id.element_7_btn_icon
    private val iconBtn8 = R.id.element_8_btn_icon
    private val iconBtn9 = R.id.element_9_btn_icon
    private val iconBtn10 = R.id.element_10_btn_icon
    private val iconBtn11 = R.id.element_11_btn_icon
    private val iconBtn12 = R.id.element_12_btn_icon
    private val iconBtn13 = R.id.element_13_btn_icon
    private val iconBtn14 = R.id.element_14_btn_icon
    private val iconBtn15 = R.id.element_15_btn_icon
    private val iconBtn16 = R.id.element_16_btn_icon
    private val iconBtn17 = R.id.element_17_btn_icon
    private val iconBtn18 = R.id.element_18_btn_icon
    private val iconBtn19 = R.id.element_19_btn_icon
    private val iconBtn20 = R.id.element_20_btn_icon

    /**
     * Directions button icon ids per slot, same order as containers.
     */
    private val iconBtns = intArrayOf(iconBtn1, iconBtn2, iconBtn3, iconBtn4, iconBtn5, iconBtn6, iconBtn7, iconBtn8, iconBtn9, iconBtn10, iconBtn11, iconBtn12, iconBtn13, iconBtn14, iconBtn15, iconBtn16, iconBtn17, iconBtn18, iconBtn19, iconBtn20)

    private val textBtn1 = R.id.element_1_btn_text
    private val textBtn2 = R.id.element_2_btn_text
    private val textBtn3 = R.id.element_3_btn_text
    private val textBtn4 = R.id.element_4_btn_text
    private val textBtn5 = R.id.element_5_btn_text
    private val textBtn6 = R.id.element_6_btn_text
    private val textBtn7 = R.id.element_7_btn_text
    private val textBtn8 = R.id.element_8_btn_text
    private val textBtn9 = R.id.element_9_btn_text
    private val textBtn10 = R.id.element_10_btn_text
    private val textBtn11 = R.id.element_11_btn_text
    private val textBtn12 = R.id.element_12_btn_text
    private val textBtn13 = R.id.element_13_btn_text
    private val textBtn14 = R.id.element_14_btn_text
    private val textBtn15 = R.id.element_15_btn_text
    private val textBtn16 = R.id.element_16_btn_text
    private val textBtn17 = R.id.element_17_btn_text
    private val textBtn18 = R.id.element_18_btn_text
    private val textBtn19 = R.id.element_19_btn_text
    private val textBtn20 = R.id.element_20_btn_text

    /**
     * Directions button text ids per slot, same order as containers.
     */
    private val textBtns = intArrayOf(textBtn1, textBtn2, textBtn3, textBtn4, textBtn5, textBtn6, textBtn7, textBtn8, textBtn9, textBtn10, textBtn11, textBtn12, textBtn13, textBtn14, textBtn15, textBtn16, textBtn17, textBtn18, textBtn19, textBtn20)
}
