/*
 * Builds a search form for finding a provider: a free-text name field and four tappable rows
 * (specialty, insurance, location, city), each of which opens a dialog. The chosen values live in
 * ViewModels scoped to the host activity, and observers copy each selection back into its row's
 * value text. The search button copies those selections into the contact ViewModel, resets paging
 * to 0, pushes the results view, calls requery() and logs an analytics event. Every onResume calls
 * clear() on all four ViewModels, after the view and its observers already exist.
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.model.CFCity
import com.velvetro.cfframework.model.CFInsurance
import com.velvetro.cfframework.model.CFSpecialty
import com.velvetro.cfframework.view.dialog.CityDialog
import com.velvetro.cfframework.view.dialog.DistanceDialog
import com.velvetro.cfframework.view.dialog.InsuranceDialog
import com.velvetro.cfframework.view.dialog.SpecialtyDialog
import com.velvetro.cfframework.viewModel.CFCityViewModel
import com.velvetro.cfframework.viewModel.CFContactViewModel
import com.velvetro.cfframework.viewModel.CFInsuranceViewModel
import com.velvetro.cfframework.viewModel.CFSpecialtyViewModel
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

/**
 * Open, with protected view fields, so a subclass can reach the same widgets after
 * super.onCreateView has assigned them.
 */
open class CFContactSearchFragment: CCBaseFragment() {

    companion object {
        const val TAG = "CFContactSearchFragment"
        const val VIEW_NAME = "CFContactSearch"
    }

    /**
     * Only parent is assigned before the host check in onCreateView; the other view fields stay
     * null when ccHost is null at that point.
     */
    protected var parent: LinearLayout? = null

    protected var formNameEdit: EditText? = null

    protected var groupSpecialty: LinearLayout? = null
    protected var valueSpecialty: TextView? = null

    protected var groupInsurance: LinearLayout? = null
    protected var valueInsurance: TextView? = null

    protected var groupLocation: LinearLayout? = null
    protected var valueLocation: TextView? = null

    protected var groupCity: LinearLayout? = null
    protected var valueCity: TextView? = null

    protected var disclosureSpecialty: TextView? = null
    protected var disclosureInsurance: TextView? = null
    protected var disclosureLocation: TextView? = null
    protected var disclosureCity: TextView? = null

    protected var progressBarSpecialty: ProgressBar? = null
    protected var progressBarInsurance: ProgressBar? = null
    protected var progressBarCity: ProgressBar? = null

    protected var btnSearchGo: LinearLayout? = null
    protected var btnMainMenu: LinearLayout? = null
    protected var btnViewFavs: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        super.onCreateView(inflater, container, savedState)

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.cf_frag_contact_search, container, false)
        parent = view.findViewById(R.id.cells)

        // All titles, icons, listeners and observers are set up only inside this block, so with no
        // host the inflated layout is returned with none of them.
        ccHost?.let {
            it.getString(R.string.find_a_doctor).also {
                title = it
            }

            formNameEdit = view.findViewById(R.id.form_name_edit)
            // With state saving off, Android does not restore the typed name when the view is
            // recreated.
            formNameEdit?.isSaveEnabled = false

            groupSpecialty = view.findViewById(R.id.specialty_group)
            groupInsurance = view.findViewById(R.id.insurance_group)
            groupLocation = view.findViewById(R.id.location_group)
            groupCity = view.findViewById(R.id.city_group)

            valueSpecialty = view.findViewById(R.id.form_specialty_value)
            valueInsurance = view.findViewById(R.id.form_insurance_value)
            valueLocation = view.findViewById(R.id.form_location_value)
            valueCity = view.findViewById(R.id.form_city_value)

            disclosureSpecialty = view.findViewById(R.id.form_specialty_disclosure)
            disclosureInsurance = view.findViewById(R.id.form_insurance_disclosure)
            disclosureLocation = view.findViewById(R.id.form_location_disclosure)
            disclosureCity = view.findViewById(R.id.form_city_disclosure)

            val typeface = it.typefaceManager
            disclosureSpecialty?.typeface = typeface?.getTypefaceSafe("fontawesome")
            // ICONSET_FONTAWESOME and the icon name are passed unchanged to the host's getIcon; the glyph only
            // renders with the fontawesome typeface set just above.
            disclosureSpecialty?.text = it.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")

            disclosureInsurance?.typeface = typeface?.getTypefaceSafe("fontawesome")
            disclosureInsurance?.text = it.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")

            disclosureLocation?.typeface = typeface?.getTypefaceSafe("fontawesome")
            disclosureLocation?.text = it.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")

            disclosureCity?.typeface = typeface?.getTypefaceSafe("fontawesome")
            disclosureCity?.text = it.getIcon(ICONSET_FONTAWESOME, "fa-angle-right")

            // A ViewModelProvider built on the activity returns the same instance for as long as
            // that activity lives, so the selection outlives this fragment's view and is visible
            // to other components of the same activity.
            val specialtyViewModel = ViewModelProvider(it).get(CFSpecialtyViewModel::class.java)
            groupSpecialty?.setOnClickListener { _ ->
                it.hideKeyboard(it, formNameEdit)
                SpecialtyDialog().show(it.supportFragmentManager, "SpecialtyDialog")
            }
            // Observing with viewLifecycleOwner removes the observer when the view is destroyed,
            // so observers do not pile up each time onCreateView runs again.
            specialtyViewModel.selected.observe(viewLifecycleOwner, object : Observer<CFSpecialty> {
                override fun onChanged(specialty: CFSpecialty) {
                    // Specialty is judged by its code, not its text: a specialty with a blank code
                    // empties the row even if its toString() is not blank.
                    if(specialty.code.isNotBlank()){
                        // The TextView is looked up again by id; it is the same widget held in
                        // valueSpecialty.
                        view.findViewById<TextView>(R.id.form_specialty_value).text = specialty.toString()
                    }
                    else{
                        view.findViewById<TextView>(R.id.form_specialty_value).text = ""
                    }
                }
            })


            groupCity?.setOnClickListener { _ ->
                it.hideKeyboard(it, formNameEdit)
                CityDialog().show(it.supportFragmentManager, "CityDialog")
            }
            val cityViewModel = ViewModelProvider(it).get(CFCityViewModel::class.java)
            cityViewModel.selected.observe(viewLifecycleOwner, object : Observer<CFCity> {
                override fun onChanged(city: CFCity) {
                    // City and insurance, unlike specialty, are tested on their toString() output.
                    if(city.toString().isNotBlank()){
                        view.findViewById<TextView>(R.id.form_city_value).text = city.toString()
                    }
                    else{
                        view.findViewById<TextView>(R.id.form_city_value).text = ""
                    }
                }
            })

            groupInsurance?.setOnClickListener { _ ->
                it.hideKeyboard(it, formNameEdit)
                InsuranceDialog().show(it.supportFragmentManager, "InsuranceDialog")
            }
            val insuranceViewModel = ViewModelProvider(it).get(CFInsuranceViewModel::class.java)
            insuranceViewModel.selected.observe(viewLifecycleOwner, object : Observer<CFInsurance> {
                override fun onChanged(insurance: CFInsurance) {
                    if(insurance.toString().isNotBlank()){
                        view.findViewById<TextView>(R.id.form_insurance_value).text = insurance.toString()
                    }
                    else{
                        view.findViewById<TextView>(R.id.form_insurance_value).text = ""
                    }
                }
            })

            // Collects the search criteria (name, specialty, city, insurance, location and page)
            // that the results view reads after requery().
            val contactViewModel = ViewModelProvider(it).get(
                CFContactViewModel::class.java)

            // No observer is tied to this dialog here; the location row's text is driven by the
            // lon and zip observers near the end of this method.
            groupLocation?.setOnClickListener { _ ->
                it.hideKeyboard(it, formNameEdit)
                DistanceDialog().show(it.supportFragmentManager, "DistanceDialog")
            }

            progressBarSpecialty = view.findViewById(R.id.progress_bar_specialty)
            progressBarCity = view.findViewById(R.id.progress_bar_city)

            btnSearchGo = view.findViewById(R.id.btn_search_go)
            val btnSearchGoIcon = view.findViewById<TextView>(R.id.btn_search_go_icon)
            btnSearchGoIcon.typeface = typeface?.getTypefaceSafe("fontawesome")
            btnSearchGoIcon.text = it.getIcon(ICONSET_FONTAWESOME, "fa-search")
            btnSearchGo?.setOnClickListener { _
                ->
                contactViewModel.city.value = cityViewModel.selected.value?.name ?: ""
                contactViewModel.specialty.value = specialtyViewModel.selected.value?.code ?: ""
                contactViewModel.name.value = formNameEdit?.text.toString()
                contactViewModel.insurance.value = insuranceViewModel.selected.value?.id
                // Each new search starts again from the first page, whatever page an earlier
                // search reached.
                contactViewModel.page.value = 0
                val action = ACShowViewAction(it)
                action.view = "CFContactResults"
                action.mode = "push"
                action.execute()
                // The results view is pushed before requery() is called, so that view already
                // exists while the new query runs.
                contactViewModel.requery()

                //analytics
                val bundle = Bundle()
                // The parameters are read back from the contact ViewModel after the assignments
                // above, so they log the values this search actually used.
                bundle.putString(it.resources.getString(R.string.analytics_event_parameter_specialty), contactViewModel.specialty.value)
                bundle.putString(it.resources.getString(R.string.analytics_event_parameter_name), contactViewModel.name.value)
                bundle.putString(it.resources.getString(R.string.analytics_event_parameter_city), contactViewModel.city.value)
                // A non-blank zip takes precedence: if both a zip and lat/lon are set, the zip is
                // logged; lat/lon alone logs the current-location label; with neither, the bundle
                // has no location key.
                if(contactViewModel.zip.value.isNullOrBlank() == false){
                    bundle.putString(it.resources.getString(R.string.analytics_event_parameter_location), contactViewModel.zip.value)
                }
                else if(contactViewModel.lat.value.isNullOrBlank() == false &&
                    contactViewModel.lon.value.isNullOrBlank() == false){
                    bundle.putString(it.resources.getString(R.string.analytics_event_parameter_location), it.resources.getString(R.string.analytics_event_value_curr_location))
                }
                it.customFirebaseEvent(it.resources.getString(R.string.analytics_event_search_providers), bundle)
            }

            btnViewFavs = view.findViewById(R.id.btn_view_favs)
            val btnViewFavsIcon = view.findViewById<TextView>(R.id.btn_view_favs_icon)
            btnViewFavsIcon.typeface = typeface?.getTypefaceSafe("fontawesome")
            btnViewFavsIcon.text = it.getIcon(ICONSET_FONTAWESOME, "fa-heart")
            // The favorites event is logged before the keyboard is hidden and the view is pushed;
            // unlike search, no criteria are copied.
            btnViewFavs?.setOnClickListener { _ ->
                it.customFirebaseEvent(it.resources.getString(R.string.analytics_event_view_favs), null)
                it.hideKeyboard(it, formNameEdit)
                val action = ACShowViewAction(it)
                action.view = "CFFavorites"
                action.mode = "push"
                action.execute()
            }

            btnMainMenu = view.findViewById(R.id.btn_main_menu)
            val btnMainMenuIcon = view.findViewById<TextView>(R.id.btn_main_menu_icon)
            btnMainMenuIcon.typeface = typeface?.getTypefaceSafe("fontawesome")
            btnMainMenuIcon.text = it.getIcon(ICONSET_FONTAWESOME, "fa-th")
            btnMainMenu?.setOnClickListener { _ ->
                it.hideKeyboard(it, formNameEdit)
                // Goes back to the root of the host's view stack rather than pushing a new view.
                it.popToRoot()
            }

            // Only lon is checked here, not lat: a non-blank longitude is enough to show the
            // use-location label, and a blank one empties the row.
            contactViewModel.lon.observe(viewLifecycleOwner, object : Observer<String> {
                override fun onChanged(lon: String?) {
                    if(lon.isNullOrBlank()){
                        valueLocation?.text = ""
                    }
                    else{
                        valueLocation?.text = it.getText(R.string.use_location)
                    }
                }
            })
            // The zip observer and the lon observer both write the same TextView, so whichever
            // value changed last decides what the location row shows.
            contactViewModel.zip.observe(viewLifecycleOwner, object : Observer<String> {
                override fun onChanged(zip: String) {
                    valueLocation?.text = zip
                }
            })
        }
        // The view is returned whether or not the host was available.
        return view
    }

    /**
     * onResume also runs when this fragment comes back into view after the results view, so the
     * earlier choices are reset each time the form is shown again.
     */
    override fun onResume() {
        super.onResume()
        ccHost?.let {
            // Each ViewModelProvider call returns the activity-scoped instances the observers
            // above are attached to, so anything clear() posts to them reaches the form.
            ViewModelProvider(it).get(CFSpecialtyViewModel::class.java).clear()
            ViewModelProvider(it).get(CFCityViewModel::class.java).clear()
            ViewModelProvider(it).get(CFInsuranceViewModel::class.java).clear()
            ViewModelProvider(it).get(CFContactViewModel::class.java).clear()
        }
    }
    override fun onStart() {
        super.onStart()

        // A screen event is sent on every start, so returning to this fragment logs the screen
        // again.
        ccHost?.let { it.firebaseScreen(it.getString(R.string.analytics_screen_find_a_doctor)) }
    }
}
