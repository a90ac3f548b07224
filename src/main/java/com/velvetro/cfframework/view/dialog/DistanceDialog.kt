/*
 * Offers three ways to set or clear the search origin kept in the activity-scoped contact and
 * facility view models. Entering a zip hands off to ZipDialog. Using the current location asks the
 * host for a fix and copies its latitude and longitude into both models. Cancelling blanks lat,
 * lon and zip in both.
 */
package com.velvetro.cfframework.view.dialog

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.viewModel.CFContactViewModel
import com.velvetro.cfframework.viewModel.CFFacilityViewModel

class DistanceDialog : DialogFragment() {
    var ccHost: CCHostActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view: View? = inflater.inflate(R.layout.cf_dialog_distance, container, false)

        ccHost?.let { host ->
            val model =  ViewModelProvider(host).get(CFContactViewModel::class.java)
            // The location search reads its origin from the facility model.
            val facilityModel = ViewModelProvider(host).get(CFFacilityViewModel::class.java)
            view?.findViewById<TextView>(R.id.btn_enter_zip)?.setOnClickListener {
                ZipDialog().show(host.supportFragmentManager, "ZipDialog")
                dismiss()
            }

            view?.findViewById<TextView>(R.id.btn_use_location)?.setOnClickListener {
                // The fix arrives through a callback, but dismiss runs right away, so the models
                // are updated after the dialog has closed. Both models are activity-scoped and
                // outlive the dialog.
                host.tryGetLocation(object: CCHostActivity.OnLocationDataRetrieved {
                    override fun dataRetrieved(locationResult: Location?) {
                        // A null location becomes the text "null" here, because toString on a null
                        // Double returns that string.
                        model.lat.value = locationResult?.latitude.toString()
                        model.lon.value = locationResult?.longitude.toString()
                        facilityModel.lat.value = model.lat.value
                        facilityModel.lon.value = model.lon.value
                    }
                })
                dismiss()
            }

            view?.findViewById<TextView>(R.id.btn_cancel)?.setOnClickListener {
                // Empty strings, not null, mark the origin as cleared in both models.
                model.lat.value = ""
                model.lon.value = ""
                model.zip.value = ""
                facilityModel.lat.value = ""
                facilityModel.lon.value = ""
                facilityModel.zip.value = ""
                dismiss()
            }
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CCHostActivity) {
            ccHost = context
        }
    }
}
