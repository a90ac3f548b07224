/*
 * Shows the details screen for one facility taken from the activity-scoped CFFacilityViewModel.
 * onCreateView inflates the layout and stores every view in a field. onActivityCreated then shows
 * a progress bar and observes the selected facility and its image. Each optional row (two phones,
 * up to five parking entries, address, fax, website, email) is made visible only when its value is
 * non-blank. Most rows get a click that logs a connect-to-location analytics event and then dials,
 * opens a URL or map, composes an email or pushes a parking screen. The fields must be set in
 * onCreateView before the observers read them.
 */
package com.velvetro.cfframework.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.viewModel.CFFacilityViewModel
import kotlin.math.min

/**
 * Reads two optional string arguments, TITLE_PROPERTY and SUBTITLE_PROPERTY, to choose which
 * facility fields fill the header. All other content comes from the view model shared through the
 * host activity.
 */
class CFFacilityFragment : CCBaseFragment() {

	companion object {

		const val TAG = "CFFacilityFragment"

		const val VIEW_NAME = "CFFacility"

		// Configurable
		const val TITLE_PROPERTY = "TitleProperty"
		/**
		 * Accepted values of the TITLE_PROPERTY argument. Any other value, or a missing argument,
		 * falls back to facility.title.
		 */
		const val TITLE_PROPERTY_TITLE = "Title"
		const val TITLE_PROPERTY_SUBTITLE = "Subtitle"
		const val TITLE_PROPERTY_SHORT_TITLE = "Short"

		/**
		 * Argument key for the subtitle. Distance shows facility.distance, none clears the text,
		 * and anything else, including a missing argument, shows facility.subtitle.
		 */
		const val SUBTITLE_PROPERTY = "SubtitleProperty"
		const val SUBTITLE_PROPERTY_SUBTITLE = "Subtitle"
		const val SUBTITLE_PROPERTY_NONE = "none"
		const val SUBTITLE_PROPERTY_DISTANCE = "Distance"
	}

	// UI
	var progressBar: ProgressBar? = null
	/**
	 * View references are null until onCreateView assigns them, and they are read later by the
	 * observers in onActivityCreated.
	 */
	var parentView: LinearLayout? = null
	var titleView: TextView? = null
	var subtitle: TextView? = null
	var imgMain: ImageView? = null
	var btnAdd: LinearLayout? = null
	private var btnHours: LinearLayout? = null
	private var btnMainMenu: LinearLayout? = null

	/**
	 * Each optional row is a container, an icon TextView and a content TextView. The code only
	 * ever makes a row visible; it never hides one, so a row without data keeps the visibility the
	 * layout gives it.
	 */
	var container_phone: LinearLayout? = null
	var icon_phone: TextView? = null
	var content_phone: TextView? = null

	var container_phone2: LinearLayout? = null
	var icon_phone2: TextView? = null
	var content_phone2: TextView? = null

	/**
	 * Five parking slots that map to the first five entries of facility.parking. Any further
	 * entries have no slot.
	 */
	var container_parking: LinearLayout? = null
	var icon_parking: TextView? = null
	var content_parking: TextView? = null

	var container_parking2: LinearLayout? = null
	var icon_parking2: TextView? = null
	var content_parking2: TextView? = null

	var container_parking3: LinearLayout? = null
	var icon_parking3: TextView? = null
	var content_parking3: TextView? = null

	var container_parking4: LinearLayout? = null
	var icon_parking4: TextView? = null
	var content_parking4: TextView? = null

	var container_parking5: LinearLayout? = null
	var icon_parking5: TextView? = null
	var content_parking5: TextView? = null

	var container_address: LinearLayout? = null
	var icon_address: TextView? = null
	var content_address: TextView? = null

	/**
	 * A map button shown next to the address row. This code sets only its visibility and icon.
	 */
	var containerBtn_address: LinearLayout? = null
	var iconBtn_address: TextView? = null

	var container_fax: LinearLayout? = null
	var icon_fax: TextView? = null
	var content_fax: TextView? = null

	var container_website: LinearLayout? = null
	var icon_website: TextView? = null
	var content_website: TextView? = null

	var container_email: LinearLayout? = null
	var icon_email: TextView? = null
	var content_email: TextView? = null

	/**
	 * Reports the screen to analytics on every start, so coming back to this fragment from another
	 * screen logs it again.
	 */
	override fun onStart() {
		super.onStart()
		ccHost?.apply {
			firebaseScreen(ccHost?.getString(R.string.analytics_screen_location_details))
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)

		// Configure the action bar
		title = ccHost?.getString(R.string.location_details) ?: ""

		// Inflate layout
		val view = inflater.inflate(R.layout.cf_frag_facility, container, false)

		// The progress bar and parent are switched in opposite directions, so only one of them
		// shows at a time.
		progressBar = view.findViewById(R.id.progress_bar)
		parentView = view.findViewById(R.id.parent)
		titleView = view.findViewById(R.id.txt_title)
		subtitle = view.findViewById(R.id.txt_subtitle)
		imgMain = view.findViewById(R.id.img_main)

		// Hours button
		btnHours = view.findViewById(R.id.btn_hours)
		// Icons are glyph strings from the FontAwesome set, so each icon TextView also needs the
		// fontawesome typeface to draw them.
		val btnHoursIcon = view.findViewById<TextView>(R.id.btn_hours_icon)
		btnHoursIcon.text = ccHost?.getIcon(ICONSET_FONTAWESOME, "fa-chevron-circle-right")
		btnHoursIcon.typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")

		// Add to contacts button
		btnAdd = view.findViewById(R.id.btn_add_to_contacts)
		val btnAddIcon = view.findViewById<TextView>(R.id.btn_add_to_contacts_icon)
		btnAddIcon.text = ccHost?.getIcon(ICONSET_FONTAWESOME, "fa-plus")
		btnAddIcon.typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")

		// Main menu button
		btnMainMenu = view.findViewById(R.id.btn_main_menu)
		val btnMainMenuIcon = view.findViewById<TextView>(R.id.btn_main_menu_icon)
		btnMainMenuIcon.typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")
		btnMainMenuIcon.text = ccHost?.getIcon(ICONSET_FONTAWESOME, "fa-th")

		// Elements that may or may not exist
		container_phone = view.findViewById(R.id.element_phone)
		icon_phone = view.findViewById(R.id.element_phone_icon)
		content_phone = view.findViewById(R.id.element_phone_content)

		container_phone2 = view.findViewById(R.id.element_phone2)
		icon_phone2 = view.findViewById(R.id.element_phone2_icon)
		content_phone2 = view.findViewById(R.id.element_phone2_content)

		container_parking = view.findViewById(R.id.element_parking)
		icon_parking = view.findViewById(R.id.element_parking_icon)
		content_parking = view.findViewById(R.id.element_parking_content)
		container_parking2 = view.findViewById(R.id.element_parking2)
		icon_parking2 = view.findViewById(R.id.element_parking2_icon)
		content_parking2 = view.findViewById(R.id.element_parking2_content)
		container_parking3 = view.findViewById(R.id.element_parking3)
		icon_parking3 = view.findViewById(R.id.element_parking3_icon)
		content_parking3 = view.findViewById(R.id.element_parking3_content)
		container_parking4 = view.findViewById(R.id.element_parking4)
		icon_parking4 = view.findViewById(R.id.element_parking4_icon)
		content_parking4 = view.findViewById(R.id.element_parking4_content)
		container_parking5 = view.findViewById(R.id.element_parking5)
		icon_parking5 = view.findViewById(R.id.element_parking5_icon)
		content_parking5 = view.findViewById(R.id.element_parking5_content)

		container_address = view.findViewById(R.id.element_address)
		icon_address = view.findViewById(R.id.element_address_icon)
		content_address = view.findViewById(R.id.element_address_content)

		containerBtn_address = view.findViewById(R.id.element_address_btn)
		iconBtn_address = view.findViewById(R.id.element_address_btn_icon)

		container_fax = view.findViewById(R.id.element_fax)
		icon_fax = view.findViewById(R.id.element_fax_icon)
		content_fax = view.findViewById(R.id.element_fax_content)

		container_website = view.findViewById(R.id.element_website)
		icon_website = view.findViewById(R.id.element_website_icon)
		content_website = view.findViewById(R.id.element_website_content)

		container_email = view.findViewById(R.id.element_email)
		icon_email = view.findViewById(R.id.element_email_icon)
		content_email = view.findViewById(R.id.element_email_content)

		return view
	}

	/**
	 * Runs after onCreateView, so the view fields are already set. All the wiring sits inside
	 * ccHost?.apply, so with no host nothing is observed and the loading state is never shown.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		// Inside this block, this is the host activity. The view model is therefore scoped to the
		// activity and shared with the screen that set the selection, and the click handlers use
		// the activity for resources, analytics and actions.
		ccHost?.apply {

			// Title
			setTitle("")

			// Initialize UI
			progressBar?.visibility = View.VISIBLE
			// INVISIBLE rather than GONE keeps the content's space in the layout while loading.
			parentView?.visibility = View.INVISIBLE

			// Get model
			val viewModel = ViewModelProvider(this).get(CFFacilityViewModel::class.java)

			// Get the selected facility, if Facility data is available
			viewModel.selected.observe(viewLifecycleOwner, { facility ->

				// Title
				val title = facility.title ?: facility.short_title
				// The placeholder is set each time a facility arrives. The image observer below
				// replaces it when a bitmap is posted.
				imgMain?.setImageDrawable(ContextCompat.getDrawable(this@CFFacilityFragment.layoutInflater.context, R.drawable.facility_placeholder))
				// Header text follows the TITLE_PROPERTY argument, e.g. Short shows short_title.
				// The local title above (title, else short_title) is separate and only feeds the
				// analytics bundles.
				titleView?.text = when (arguments?.get(TITLE_PROPERTY) ?: TITLE_PROPERTY_TITLE) {
					TITLE_PROPERTY_SUBTITLE -> facility.subtitle
					TITLE_PROPERTY_SHORT_TITLE -> facility.short_title
					else -> facility.title
				}

				// Subtitle/Distance
				subtitle?.text = when (arguments?.get(SUBTITLE_PROPERTY) ?: SUBTITLE_PROPERTY_SUBTITLE) {
					SUBTITLE_PROPERTY_DISTANCE -> facility.distance
					SUBTITLE_PROPERTY_NONE -> null
					else -> facility.subtitle
				}
				val subTitleText = subtitle?.text

				// Hides the subtitle when the chosen field is null, empty or whitespace, as it
				// always is with SUBTITLE_PROPERTY none.
				if (subTitleText.isNullOrBlank()) {
					subtitle?.visibility = View.GONE
				} else {
					subtitle?.visibility = View.VISIBLE
				}

				// Office phone
				if (!facility.office_phone.isNullOrBlank()) {
					// A facility without an office phone leaves this row untouched.
					container_phone?.visibility = View.VISIBLE
					applyIcon(icon_phone,"ion-md-call")
					content_phone?.text = facility.office_phone

					// A click logs a connect-to-location event carrying the facility title and a
					// phone mode, then hands the number to ACDialAction. The same log-then-act
					// pattern repeats for the rows below, with only the mode value and the action
					// changing.
					container_phone?.setOnClickListener {
						val bundle = Bundle()
						bundle.putString(this.resources.getString(R.string.analytics_event_parameter_title), title)
						bundle.putString(this.resources.getString(R.string.analytics_event_parameter_mode), this.resources.getString(R.string.analytics_event_value_phone))
						this.customFirebaseEvent(this.resources.getString(R.string.analytics_event_connect_to_location), bundle)

						// this is the activity from the apply scope, and the cast throws
						// ClassCastException if it is not an ACHostActivity.
						val dialAction = ACDialAction(this as ACHostActivity)
						dialAction.phone = facility.office_phone
						dialAction.execute()
					}
				}

				// Other phone
				if (!facility.other_phone.isNullOrBlank()) {
					// Other phone uses its own analytics mode value, so the two numbers can be
					// told apart in events.
					container_phone2?.visibility = View.VISIBLE
					applyIcon(icon_phone2,"ion-md-call")
					content_phone2?.text = facility.other_phone

					container_phone2?.setOnClickListener {
						val bundle = Bundle()
						bundle.putString(this.resources.getString(R.string.analytics_event_parameter_title), title)
						bundle.putString(this.resources.getString(R.string.analytics_event_parameter_mode), this.resources.getString(R.string.analytics_event_value_phone2))
						this.customFirebaseEvent(this.resources.getString(R.string.analytics_event_connect_to_location), bundle)

						val dialAction = ACDialAction(this as ACHostActivity)
						dialAction.phone = facility.other_phone
						dialAction.execute()
					}
				}

				// Parking
				val parking = facility.parking
				// A null or empty list skips all parking slots.
				if (parking != null && parking.isNotEmpty()) {

					// min caps the loop at five slots. With seven entries, indices 0 to 4 are
					// shown and entries 5 and 6 get no slot. With two entries, only slots 0 and 1
					// are touched.
					for (index in 0 until min (parking.size,5)) {

						// The index selects the numbered field. The else branch cannot be reached
						// because the index is always below five.
						val container = when (index) {
							0 -> container_parking
							1 -> container_parking2
							2 -> container_parking3
							3 -> container_parking4
							4 -> container_parking5
							else -> null
						}

						val icon = when (index) {
							0 -> icon_parking
							1 -> icon_parking2
							2 -> icon_parking3
							3 -> icon_parking4
							4 -> icon_parking5
							else -> null
						}

						val content = when (index) {
							0 -> content_parking
							1 -> content_parking2
							2 -> content_parking3
							3 -> content_parking4
							4 -> content_parking5
							else -> null
						}

						// An entry with a blank title leaves its slot untouched. So if entry 1 has
						// no title, a gap appears between visible slots 0 and 2.
						val pTitle = parking[index].title
						if (!pTitle.isNullOrBlank()) {
							container?.visibility = View.VISIBLE
							applyIcon(icon,"fa-external-link")
							content?.text = parking[index].title

							// Only entries with a description become clickable. Without one, the
							// row shows but does nothing when tapped.
							if (!parking[index].description.isNullOrBlank()) {
								// Each loop iteration has its own index value, so every listener
								// opens the description of its own entry.
								container?.setOnClickListener {
									val bundle = Bundle()
									bundle.putString(this.resources.getString(R.string.analytics_event_parameter_title), title)
									bundle.putString(this.resources.getString(R.string.analytics_event_parameter_mode), this.resources.getString(R.string.analytics_event_value_parking))
									this.customFirebaseEvent(this.resources.getString(R.string.analytics_event_connect_to_location), bundle)

									// Pushes a CFMustacheFragment that renders the parking
									// template, with the description passed as parking_info. The
									// description is read again at click time, and a null there
									// becomes an empty string.
									val fragment = CFMustacheFragment()
									val hashArgs = HashMap<String,String>()
									var parkingInfo = ""
									parking[index].description?.also {
										parkingInfo = it
									}
									hashArgs["parking_info"] = parkingInfo
									fragment.setObj(this as ACHostActivity, hashArgs)
									val action = ACShowViewAction(this as ACHostActivity)
									action.title = "Parking Info"
									action.template = "parking"
									fragment.showViewAction = action
									this.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
								}
							}
						}

					}
				}

				// Address
				val address = facility.multilineAddress
				// multilineAddress controls both the address row and the map button beside it.
				if (!address.isNullOrBlank()) {
					container_address?.visibility = View.VISIBLE
					applyIcon(icon_address,"fa-map-marker")
					content_address?.text = facility.multilineAddress

					containerBtn_address?.visibility = View.VISIBLE
					applyIcon(iconBtn_address,"fa-map-o")

					// Only the address row gets a listener. The click opens facility.buildMapUri()
					// with ACTION_VIEW, aimed at the Maps activity class.
					container_address?.setOnClickListener {
						val bundle = Bundle()
						bundle.putString(this.resources.getString(R.string.analytics_event_parameter_title), title)
						bundle.putString(this.resources.getString(R.string.analytics_event_parameter_mode), this.resources.getString(R.string.analytics_event_value_address))
						this.customFirebaseEvent(this.resources.getString(R.string.analytics_event_connect_to_location), bundle)

						val gmmIntentUri = Uri.parse(facility.buildMapUri())
						val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
						// Open in Google Maps
						mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
						this.startActivity(mapIntent)
					}
				}

				// Fax
				if (!facility.fax.isNullOrBlank()) {
					// Fax is display-only: no click listener is set.
					container_fax?.visibility = View.VISIBLE
					applyIcon(icon_fax,"fa-fax")
					content_fax?.text = facility.fax
				}

				// Website
				if (!facility.url1.isNullOrBlank()) {

					// The website row shows url1 as text and, when clicked, opens it through
					// ACOpenURLAction.
					container_website?.visibility = View.VISIBLE
					applyIcon(icon_website,"fa-external-link")
					content_website?.text = facility.url1

					container_website?.setOnClickListener {
						val bundle = Bundle()
						bundle.putString(this.resources.getString(R.string.analytics_event_parameter_title), title)
						bundle.putString(this.resources.getString(R.string.analytics_event_parameter_mode), this.resources.getString(R.string.analytics_event_value_website))
						this.customFirebaseEvent(this.resources.getString(R.string.analytics_event_connect_to_location), bundle)

						val openUrlAction = ACOpenURLAction(this as ACHostActivity)
						openUrlAction.url = facility.url1
						openUrlAction.execute()
					}
				}

				// Email
				if (!facility.email.isNullOrBlank()) {
					// The email row uses the raw email string as the recipient and takes the
					// subject from resources.
					container_email?.visibility = View.VISIBLE
					applyIcon(icon_email,"fa-envelope-o")
					content_email?.text = facility.email

					container_email?.setOnClickListener {
						val bundle = Bundle()
						bundle.putString(this.resources.getString(R.string.analytics_event_parameter_title), title)
						bundle.putString(this.resources.getString(R.string.analytics_event_parameter_mode), this.resources.getString(R.string.analytics_event_value_email))
						this.customFirebaseEvent(this.resources.getString(R.string.analytics_event_connect_to_location), bundle)

						val emailAction = ACSendEmailAction(this as ACHostActivity)
						emailAction.toRecipients = facility.email
						emailAction.subject = this.resources.getString(R.string.facility_email_subject)
						emailAction.execute()
					}
				}

				// Update the UI.
				progressBar?.visibility = View.GONE
				// Content is revealed only when the first facility arrives. Until then the
				// progress bar set in onActivityCreated stays on screen.
				parentView?.visibility = View.VISIBLE

				// Add to contacts
				btnAdd?.setOnClickListener {
					val bundle = Bundle()
					bundle.putString(this.resources.getString(R.string.analytics_event_parameter_title), title)
					bundle.putString(this.resources.getString(R.string.analytics_event_parameter_mode), this.resources.getString(R.string.analytics_event_value_add_to_contacts))
					this.customFirebaseEvent(this.resources.getString(R.string.analytics_event_connect_to_location), bundle)

					// Uses the facility captured by this emission. A later emission registers the
					// listener again with the newer facility, replacing this one.
					this.tryAddFacilityToContacts(facility)
				}

			})

			// Get the selected facility image, if Facility image is available
			viewModel.image.observe(viewLifecycleOwner, {

				// Any exception from setting the bitmap is logged, and the placeholder stays.
				try {
					imgMain?.setImageBitmap(it)
				} catch (e: Exception) {
					e.printStackTrace()
					Log.e("CFContactFragment", "could not parse image URI " + e.message)
				}

			})

			// Main menu
			btnMainMenu?.setOnClickListener {
				// Returns to the root of the host's navigation stack. This listener is wired
				// outside the observers, so it works before any data arrives.
				this.popToRoot()
			}
		}
	}

}
