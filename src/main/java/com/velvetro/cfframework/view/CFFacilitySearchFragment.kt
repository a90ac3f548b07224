/*
 * Runs a facility search form and its three buttons: the search button opens a results view, the
 * favorites button opens a favorites view, and the main-menu button pops back to the root. It
 * shares two activity-scoped view models with the rest of the screen flow. The city model's
 * selection fills the city label and is copied into the facility model on search. The facility
 * model's zip fills the location label. A search writes city, name and page, pushes the results
 * view, calls requery and then logs an analytics event. onResume clears both models every time the
 * fragment resumes.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.view.dialog.CityDialog
import com.velvetro.cfframework.view.dialog.DistanceDialog
import com.velvetro.cfframework.viewModel.CFCityViewModel
import com.velvetro.cfframework.viewModel.CFFacilityViewModel
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

/**
 * The class is open and its views are protected fields, so subclasses can reach the same widgets
 * after onCreateView has run.
 */
open class CFFacilitySearchFragment : CCBaseFragment() {

    /**
     * These view references are assigned only inside the ccHost block of onCreateView, except
     * parent, so they stay null when no host is available.
     */
    protected var parent: LinearLayout? = null
    protected var formNameEdit: EditText? = null
    protected var groupCity: LinearLayout? = null
    protected var groupLocation: LinearLayout? = null
    protected var valueCity: TextView? = null
    protected var valueLocation: TextView? = null
    protected var disclosureCity: TextView? = null
    protected var disclosureLocation: TextView? = null
    protected var btnSearchGo: LinearLayout? = null
    protected var btnViewFavs: LinearLayout? = null
    protected var btnMainMenu: LinearLayout? = null
    protected var progressBarCity: ProgressBar? = null

    companion object {
        const val VIEW_NAME: String = "CFFacilitySearch"
        const val TAG: String = "CFFacilitySearchFragment"
    }

    /**
     * The layout is always inflated and returned, but titles, icons, listeners and observers are
     * attached only when ccHost is non-null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        super.onCreateView(inflater, container, savedState)

        val view = inflater.inflate(R.layout.cf_frag_facility_search, container, false)
        parent = view.findViewById(R.id.cells)
        ccHost?.let { host ->

            title = host.getString(R.string.find_a_location)

            formNameEdit = view.findViewById(R.id.form_name_edit)
            // With state saving off, the EditText does not restore its typed text on its own after
            // the view is recreated.
            formNameEdit?.isSaveEnabled = false

            groupCity = view.findViewById(R.id.city_group)
            groupLocation = view.findViewById(R.id.location_group)

            valueCity = view.findViewById(R.id.form_city_value)
            valueLocation = view.findViewById(R.id.form_location_value)

            disclosureCity = view.findViewById(R.id.form_city_disclosure)
            // If typefaceManager is null, the safe call assigns a null typeface and the view falls
            // back to the default font.
            disclosureCity?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureCity?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")
            disclosureLocation = view.findViewById(R.id.form_location_disclosure)
            disclosureLocation?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            disclosureLocation?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")

            groupCity?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // The keyboard is hidden before the dialog opens so it does not stay over the
                    // dialog.
                    host.hideKeyboard(host, formNameEdit)

                    val dialog = CityDialog()
                    dialog.show(host.supportFragmentManager, "CityDialog")
                }
            })

            // Bind CFCityViewModel
            val model = ViewModelProvider(host).get(CFCityViewModel::class.java)
            // Observing with viewLifecycleOwner stops updates once this view is destroyed, even if
            // the fragment instance lives on.
            model.selected.observe(viewLifecycleOwner, {

                // A selection whose text is blank, for example "  ", clears the label instead of
                // showing spaces.
                if (it.toString().isNotBlank()) {
                    view.findViewById<TextView>(R.id.form_city_value).text = it.toString()
                } else {
                    view.findViewById<TextView>(R.id.form_city_value).text = ""
                }

            })

            groupLocation?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    host.hideKeyboard(host, formNameEdit)

                    val dialog = DistanceDialog()
                    dialog.show(host.supportFragmentManager, "DistanceDialog")
                }
            })

            // Bind CFFacilityViewModel
            val facilityModel = ViewModelProvider(host).get(CFFacilityViewModel::class.java)

            progressBarCity = view.findViewById(R.id.progress_bar_city)

            btnSearchGo = view.findViewById(R.id.btn_search_go)
            val iconBtnSearchGo: TextView = view.findViewById(R.id.btn_search_go_icon)
            iconBtnSearchGo.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnSearchGo.text = host.getIcon(ICONSET_FONTAWESOME, "fa-search")
            btnSearchGo?.let { btnSearchGo ->

                btnSearchGo.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {

                        // Copy the city and the typed name into the facility model before requery.
                        // An unselected city is sent as an empty string, not null.
                        facilityModel.city.value = model.selected.value?.name ?: ""
                        facilityModel.name.value = formNameEdit?.text.toString()
                        // Resetting the page to 0 starts each new search from the first page
                        // rather than from a page left over from an earlier query.
                        facilityModel.page.value = 0


                        // Push to results view
                        val showView = ACShowViewAction(host)
                        // The results view is pushed before requery is called, and the model
                        // fields are set before both steps, so the query reads the new city, name
                        // and page.
                        showView.view = "CFFacilityResults"
                        showView.mode = "push"
                        showView.execute()

                        facilityModel.requery()

                        // Firebase
                        val firebaseParams = Bundle()
                        // The city parameter is always added, even when it is an empty string
                        // because no city was chosen.
                        firebaseParams.putString(
                            host.resources.getString(R.string.analytics_event_parameter_city),
                            facilityModel.city.value
                        )
                        // Zip takes precedence over coordinates. For zip "12345" with lat and lon
                        // set, the zip is logged. For a blank zip with both lat and lon set, the
                        // current-location label is logged. If lat or lon is blank, no location
                        // parameter is sent.
                        if (!facilityModel.zip.value.isNullOrBlank()) {

                            firebaseParams.putString(
                                host.resources.getString(R.string.analytics_event_parameter_location),
                                facilityModel.zip.value
                            )
                        } else if (!facilityModel.lat.value.isNullOrBlank() && !facilityModel.lon.value.isNullOrBlank()) {

                            firebaseParams.putString(
                                host.resources.getString(R.string.analytics_event_parameter_location),
                                host.resources.getString(R.string.analytics_event_value_curr_location)
                            )
                        }
                        // The event is sent after requery is started, so it runs even when the
                        // query has not finished.
                        host.customFirebaseEvent(
                            host.resources.getString(R.string.analytics_event_search_providers),
                            firebaseParams
                        )
                        // End Firebase

                    }
                })
            }

            btnViewFavs = view.findViewById(R.id.btn_view_favs)
            val iconBtnViewFavs: TextView = view.findViewById(R.id.btn_view_favs_icon)
            iconBtnViewFavs.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnViewFavs.text = host.getIcon(ICONSET_FONTAWESOME, "fa-heart")
            btnViewFavs?.let { btnViewFavs ->

                btnViewFavs.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {

                        // Firebase
                        host.customFirebaseEvent(host.resources.getString(R.string.analytics_event_view_favs), null)
                        // End Firebase

                        host.hideKeyboard(host, formNameEdit)

                        val showView = ACShowViewAction(host)
                        showView.view = "CFFavorites"
                        showView.mode = "push"
                        showView.execute()
                    }
                })
            }

            btnMainMenu = view.findViewById(R.id.btn_main_menu)
            val iconBtnMainMenu: TextView = view.findViewById(R.id.btn_main_menu_icon)
            iconBtnMainMenu.typeface =
                host.typefaceManager?.getTypefaceSafe("fontawesome") ?: null
            iconBtnMainMenu.text = host.getIcon(ICONSET_FONTAWESOME, "fa-th")
            btnMainMenu?.let { btnMainMenu ->

                btnMainMenu.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {

                        host.hideKeyboard(host, formNameEdit)

                        // The keyboard is hidden first so it is not left open after the stack
                        // returns to its root.
                        host.popToRoot()
                    }
                })
            }

            // This observer is tied to the view lifecycle and updates the location label with each
            // new zip value, including one set by the distance dialog through the shared model.
            facilityModel.zip.observe(viewLifecycleOwner, {
                // Show the zip code in the location label.
                valueLocation?.text = it
            })
        }

        return view
    }

    /**
     * Both models are cleared on every resume, including a return from the results or favorites
     * view. A previous city, name or zip is therefore not kept when the form reappears.
     */
    override fun onResume() {
        super.onResume()

        ccHost?.let { host: CCHostActivity ->
            // Reset the city view model
            val cityModel: CFCityViewModel =
                ViewModelProvider(host).get(CFCityViewModel::class.java)
            cityModel.clear()

            // Reset the facility view model
            val model: CFFacilityViewModel =
                ViewModelProvider(host).get(CFFacilityViewModel::class.java)
            model.clear()
        }
    }

    override fun onStart() {
        super.onStart()

        // A screen-view event is sent on each start, not just the first one.
        ccHost?.let { host -> host.firebaseScreen(host.getString(R.string.analytics_screen_find_a_doctor)) }
    }

}
