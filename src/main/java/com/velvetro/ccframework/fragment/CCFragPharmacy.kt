/*
 * Shows the user's saved pharmacy and lets them choose one from contacts, create one, call it or
 * remove it. onCreateView inflates the layout and sets up the fixed icons and the main-menu
 * button. Each onResume calls refreshPharmacyState, which reads the pharmacy from the host and
 * attaches a new click handler to the pharmacy row. That handler opens a dialog built by
 * buildOnClickListener, whose two buttons act on the occupied flag captured when the handler was
 * made. Saving or deleting calls refreshPharmacyState again so the row text and handler match the
 * host's stored pharmacy.
 */
package com.velvetro.ccframework.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEPharmacy
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_IONICONS

class CCFragPharmacy : CCBaseFragment() {

    companion object {
        /**
         * Also used as the backstack tag, so every instance of this screen registers under the
         * same tag.
         */
        private const val TAG = "CCFragPharmacy"
    }

    // .........................================================######################====================........................
    //region INSTANCE

    override var backstackTag: String = TAG

    //endregion INSTANCE
    // .........................================================######################====================........................

    private var msgTop: TextView? = null

    /**
     * These dialog view fields are reassigned every time a dialog is built, so they always refer
     * to the views of the most recently opened dialog.
     */
    internal var btn1Icon: TextView? = null
    internal var btn2Icon: TextView? = null
    internal var btn1Text: TextView? = null
    internal var btn2Text: TextView? = null
    internal var btn1: LinearLayout? = null
    internal var btn2: LinearLayout? = null
    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    private var disclosureBtnPharmacy: TextView? = null
    internal var dialogTitle: TextView? = null
    private var btnPharmacy: RelativeLayout? = null
    private var pharmacyName: TextView? = null
    /**
     * Cached copy of the host's pharmacy, overwritten on every refresh. It is null while none is
     * saved.
     */
    internal var pharmacy: SCEPharmacy? = null

    // .........................................................................................

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view comes from this method, not from the superclass.
        super.onCreateView(inflater, container, savedInstanceState)

        val v = inflater.inflate(R.layout.ac_frag_pharmacy, container, false)

        // If there is no host, the view is still returned, but none of its views are looked up, so
        // the fields stay null and later null-safe calls do nothing.
        val cch = ccHost
        cch?.let {

            title = cch.getString(R.string.title_pharmacy)
            msgTop = v.findViewById(R.id.msg_top)

            btnPharmacy = v.findViewById(R.id.btn_pharmacy)
            pharmacyName = v.findViewById(R.id.pharmacy_name)

            btnMainMenu = v.findViewById(R.id.btn_main_menu)
            disclosureBtnPharmacy = v.findViewById(R.id.pharmacy_disclosure)
            iconBtnMainMenu = v.findViewById(R.id.btn_main_menu_icon)
            // The typeface must be set before the icon text, or the font-awesome glyph will not
            // render.
            iconBtnMainMenu?.typeface = cch.typefaceManager?.getTypefaceSafe("fontawesome")
            // ICONSET_FONTAWESOME selects the font-awesome icon set loaded just above; the dialog
            // icons use ICONSET_IONICONS with ionicons.
            iconBtnMainMenu?.text = cch.getIcon(ICONSET_FONTAWESOME, "fa-th")
            disclosureBtnPharmacy?.typeface = cch.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureBtnPharmacy?.text = cch.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            btnMainMenu?.setOnClickListener {
                cch.popToRoot()
            }
        }
        return v
    }

    /**
     * A fresh dialog is inflated on each tap. occupied is fixed when the listener is built, so the
     * row must be rebound after the saved pharmacy changes, or the buttons would act on stale
     * state.
     */
    private fun buildOnClickListener(dialogContents: DialogContents, occupied: Boolean): View.OnClickListener {
        return View.OnClickListener {
            ccHost?.let {
                val cch = it

                val builder = AlertDialog.Builder(it, R.style.dialog)
                val inflater = it.layoutInflater
                val theDialog = inflater.inflate(R.layout.ac_dialog, null)
                builder.setView(theDialog)
                val d = builder.create()
                // request dialog to wrap its content
                d.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // request dialog to be gravity in center
                d.window?.setGravity(Gravity.CENTER)

                dialogTitle = theDialog.findViewById(R.id.title)
                dialogTitle?.text = dialogContents.title

                btn1Icon = theDialog.findViewById(R.id.btn1_icon)
                btn1Icon?.typeface = cch.typefaceManager?.getTypefaceSafe("ionicons")
                btn1Icon?.text = cch.getIcon(ICONSET_IONICONS, dialogContents.btn1Icon)
                btn1Text = theDialog.findViewById(R.id.btn1_text)
                btn1Text?.text = dialogContents.btn1Text
                btn1 = theDialog.findViewById(R.id.btn1)
                btn1?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // With no pharmacy saved, the first button picks a contact. With one
                        // saved, it dials the stored number.
                        if (!occupied) {
                            cch.tryGetContacts(object : CCHostActivity.OnContactDataRetrieved {
                                override fun dataRetrieved(name: String, numbers: List<String>) {
                                    try {
                                        val pharmacy = SCEPharmacy()
                                        pharmacy.name = name
                                        // Only the first number is kept. For example, a contact
                                        // with numbers ["555-1", "555-2"] saves "555-1", and a
                                        // contact with no numbers saves an empty phone.
                                        pharmacy.phone = if (numbers.isNotEmpty()) numbers[0] else ""
                                        // The pharmacy is saved before the refresh so that
                                        // refreshPharmacyState reads the new one and rebinds the
                                        // row with occupied = true.
                                        cch.savePharmacy(pharmacy)
                                        d.dismiss()
                                        firebaseEvent("update_meds",
                                                "type" to cch.getString(R.string.analytics_event_value_save),
                                                "field" to cch.getString(R.string.analytics_event_value_pharmacy))
                                        refreshPharmacyState()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            })
                        } else {
                            firebaseEvent("call_pharmacy")
                            val dial = ACDialAction(cch)
                            // The number is read from the host when the button is clicked, not
                            // taken from the dialog contents.
                            dial.phone = cch.getPharmacy()?.phone
                            dial.execute()
                            d.dismiss()
                        }

                    }
                })


                btn2Icon = theDialog.findViewById(R.id.btn2_icon)
                btn2Icon?.typeface = cch.typefaceManager?.getTypefaceSafe("ionicons")
                btn2Icon?.text = cch.getIcon(ICONSET_IONICONS, dialogContents.btn2Icon)
                btn2Text = theDialog.findViewById(R.id.btn2_text)
                btn2Text?.text = dialogContents.btn2Text
                btn2 = theDialog.findViewById(R.id.btn2)
                btn2?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // In both branches the dialog is hidden rather than dismissed.
                        d.hide()
                        if (!occupied) {
                            val create = CCFragCreatePharmacy()
                            // The create screen is pushed onto the navigation stack. The row is
                            // refreshed in onResume, not here.
                            cch.showFragment(create, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                        } else
                        {
                            // Deleting and then refreshing switches the row back to the grey
                            // "select contact" label and rebinds it with occupied = false.
                            cch.deletePharmacy()
                            refreshPharmacyState()
                        }

                    }
                })

                d.show()
            }
        }
    }

    /**
     * This sets both the label and the click handler from the host's current pharmacy, so the two
     * always describe the same state.
     */
    private fun refreshPharmacyState() {
        ccHost?.let {
            this.pharmacy = it.getPharmacy()
            if (pharmacy != null) {
                // The !! is needed because the field is a mutable var and cannot be smart-cast,
                // even though it was checked just above.
                pharmacyName?.text = pharmacy!!.name
                pharmacyName?.setTextColor(ContextCompat.getColor(it, R.color.primaryText))
                btnPharmacy?.setOnClickListener(
                        buildOnClickListener(
                                DialogContents(
                                        it.getString(R.string.dialog_call_or_select_pharmacy),
                                        "ion-md-call", "ion-md-remove-circle",
                                        "${it.getString(R.string.stringbuilder_call)} ${pharmacy?.name}",
                                        it.getString(R.string.dialog_remove_pharmacy)
                                ), true))
            } else {
                // This is the empty state: a greyed-out prompt plus a dialog that offers contacts
                // or creating a new pharmacy.
                pharmacyName?.text = it.getString(R.string.label_select_contact)
                pharmacyName?.setTextColor(ContextCompat.getColor(it, R.color.grayedout))
                btnPharmacy?.setOnClickListener(
                        buildOnClickListener(
                                DialogContents(
                                        it.getString(R.string.dialog_select_pharmacy),
                                        "ion-md-contact", "ion-md-add-circle",
                                        it.getString(R.string.dialog_select_from_contacts),
                                        it.getString(R.string.dialog_create_contact)
                                ), false))
            }
        }
    }

    /**
     * Refreshing on every resume keeps the row current after returning from other screens, such as
     * the create screen.
     */
    override fun onResume() {
        super.onResume()
        msgTop?.text = ccHost?.getString(R.string.tagline_pharmacy)
        refreshPharmacyState()
    }

    /**
     * Holds the text and icon names for one dialog state. The icon names are looked up with code
     * ICONSET_IONICONS in the ionicons typeface.
     */
    internal class DialogContents(
            val title: String,
            val btn1Icon: String,
            val btn2Icon: String,
            val btn1Text: String,
            val btn2Text: String
    )

}
