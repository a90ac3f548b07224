/*
 * Asks for a zip code in a dialog. Only when it has exactly five characters is it published to
 * both CFContactViewModel and CFFacilityViewModel, each scoped to the host activity. onAttach
 * keeps the host only if it is a CCHostActivity, and without it onCreateView returns the layout
 * with no listeners. Any other length shows an alert whose OK button just closes it, leaving the
 * zip dialog open for another try.
 */
package com.velvetro.cfframework.view.dialog

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.viewModel.CFContactViewModel
import com.velvetro.cfframework.viewModel.CFFacilityViewModel

class ZipDialog : DialogFragment() {

    var ccHost: CCHostActivity? = null
    var zipEdit: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.cf_dialog_zip, container, false)

        ccHost?.let { ccHost ->
            zipEdit = view.findViewById(R.id.zip_edit)
            val model = ViewModelProvider(ccHost).get(CFContactViewModel::class.java)
            val doneButton = view?.findViewById<TextView>(R.id.btn_done)
            doneButton?.setOnClickListener {
                // A null text becomes the four-character string "null", which then fails the
                // length check.
                val zip = zipEdit?.text.toString()
                // Only length is checked: "12345" passes, while "1234" or "123456" opens the
                // alert.
                if (zip.length == 5) {
                    model.zip.value = zip
                    // The location search reads its zip from the facility model.
                    ViewModelProvider(ccHost).get(CFFacilityViewModel::class.java).zip.value = zip
                    this.dismiss()
                } else {
                    AlertDialog.Builder(ccHost)
                        .setNeutralButton(
                            R.string.alert_btn_ok
                        ) { dialog, which ->  }
                        .setTitle(R.string.invalid_zip)
                        .setMessage(R.string.invalid_zip_message)
                        .show()
                }
            }

            // CLOSE dialog
            val cancelButton = view?.findViewById<TextView>(R.id.btn_cancel)
            cancelButton?.setOnClickListener {
                this.dismiss()
            }
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Other hosts leave ccHost null, so the done and cancel buttons never get listeners.
        if (context is CCHostActivity) {
            ccHost = context
        }
    }
}
