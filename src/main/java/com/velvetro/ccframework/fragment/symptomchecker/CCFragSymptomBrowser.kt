/*
 * Builds a symptom-checker browsing screen where the user reaches a topic by tapping a link on the
 * homunculus page in a WebView, or by picking from a body-area list, an alphabetical title list or
 * a keyword search. All three lists share one ListView, and the screen switches between them by
 * swapping its adapter. onCreateView binds the views and loads content for the encounter's age
 * group and gender. It then builds the adapters and starts in body-area mode. The nav methods move
 * adapterCurr and adapterPrev and show or hide the homunculus, the alphabet strip and the search
 * controls. Each selection pushes a topic-list, problem or special-topic fragment. Analytics
 * events send currNavMode as the mode being left, so every mode change records its event before
 * updating that field.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCAlphaAdapter
import com.velvetro.ccframework.adapter.sc.CCAlphaLetterAdapter
import com.velvetro.ccframework.adapter.sc.CCCategoryAdapter
import com.velvetro.ccframework.adapter.sc.CCKeywordAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.symptomchecker.data.content.SCCategory
import com.velvetro.ccframework.symptomchecker.data.content.SCCategoryIndex
import com.velvetro.ccframework.symptomchecker.data.content.SCHomunculus
import com.velvetro.ccframework.symptomchecker.data.content.SCSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETopicStub
import java.net.URLDecoder

/**
 * Every view and adapter field is assigned only in onCreateView, and only when ccHost is non-null;
 * otherwise they stay null and later ?. calls on them do nothing.
 */
class CCFragSymptomBrowser : CCBaseFragment() {
	override var backstackTag: String = "CCFragSymptomBrowser"

	/**
	 * Read only by navFromSearch, which returns to the alphabetical list when this is alphaAdapter
	 * and to body areas for anything else.
	 */
	protected var adapterPrev: BaseAdapter? = null // previous adapter, typically for history/back
	/**
	 * Compared by identity (===) against catAdapter, alphaAdapter and searchAdapter to decide how
	 * a row tap is handled and whether search mode is active.
	 */
	protected var adapterCurr: BaseAdapter? = null // the current adapter feeding list
	protected var listView: ListView? = null

	protected var btnBodyAreas: TextView? = null
	protected var btnAlphaList: TextView? = null
	protected var btnBodyAreaUIToggle: TextView? = null
	protected var searchEdit: EditText? = null
	protected var btnSearchEditCancel: TextView? = null
	protected var preSearchMessage: TextView? = null

	/**
	 * Pediatric or adult titles; when null, alphaAdapter and searchAdapter are never created, so
	 * alphabetical and search modes set a null adapter on the list.
	 */
	private var titles: List<CCRowData>? = null
	protected var alphabet: ListView? = null
	private  var alphaLetterAdapter: CCAlphaLetterAdapter? = null
	private var alphaAdapter: CCAlphaAdapter? = null
	private var catAdapter: CCCategoryAdapter? = null
	private var searchAdapter: CCKeywordAdapter? = null
	protected var homunculus: WebView? = null
	protected var buttonGroup: LinearLayout? = null
	protected var contentFrame: RelativeLayout? = null
	private  var catIndex: SCCategoryIndex? = null
	/**
	 * Built only while null, so one fragment instance keeps the first page it built even if
	 * onCreateView runs again; onResume loads it into the WebView.
	 */
	private  var homuncData: String? = null
	/**
	 * Chooses the body-area presentation, homunculus page or list; it is kept while other modes
	 * are shown and reapplied by navToBodyArea.
	 */
	private var leftNavPosition = POS_LEFT_HOMUNCULUS

	/**
	 * Analytics label of the mode now shown; events send it as from_mode before it is replaced.
	 */
	private var currNavMode:String? = null

	private var encounter: SCEEncounter? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		val view = inflater.inflate(R.layout.ac_frag_symptom_browser, container, false)
		val ccHost =  this.ccHost
		if (ccHost != null) {
			ccHost.setRightNavToSymptomSummary()
			title = ccHost.getString(R.string.title_symptom_checker)


			listView = view.findViewById<View>(R.id.list) as ListView
			alphabet = view.findViewById<View>(R.id.lst_alpha_lett) as ListView
			btnBodyAreas = view.findViewById<View>(R.id.categories) as TextView
			btnAlphaList = view.findViewById<View>(R.id.frequently) as TextView
			btnBodyAreaUIToggle = view.findViewById<View>(R.id.ba_ui_toggle) as TextView

			searchEdit = view.findViewById<View>(R.id.edit) as EditText
			btnSearchEditCancel = view.findViewById<View>(R.id.cancelButton) as TextView

			buttonGroup = view.findViewById<View>(R.id.button_group) as LinearLayout
			contentFrame = view.findViewById<View>(R.id.content_frame) as RelativeLayout
			preSearchMessage = view.findViewById<View>(R.id.pre_search_msg) as TextView
			homunculus = view.findViewById<View>(R.id.homunculus) as WebView

			btnBodyAreaUIToggle?.typeface = ccHost.typefaceManager?.getTypefaceSafe("fontawesome")
			btnBodyAreaUIToggle?.text = ccHost.getIcon(POS_LEFT_HOMUNCULUS,"fa-th-list")

			homunculus?.settings?.javaScriptEnabled = true
			homunculus?.webViewClient = Homunculus_WebViewClient()
			// stringReplace is applied to the raw page text from the content provider, using the
			// device aspect ratio and host given here.
			var h: SCHomunculus = SCHomunculus(ccHost.deviceAspectRatio,ccHost)
			encounter = ccHost.encounter
			encounter?.stepCurrentlyOn = 1
			if (homuncData == null) {
				// The branch order matters: the CHILD age group wins over gender, so a child of
				// any gender gets the "child" page, and only adults are split by ANY, MALE or
				// anything else.
				homuncData = when {
					encounter?.ageGroup == SCEEncounter.AgeGroup.CHILD -> {
						// The returned index is discarded here; the same index is fetched again
						// below for catIndex.
						ccHost.scContentProvider?.getBodyAreaIndex(true)  // Pre-fetch body area list
						h.stringReplace(ccHost.scContentProvider?.getHomunculus("child"))
					}
					encounter?.getGender() == SCEHealthProfile.GenderType.ANY -> {
						h.stringReplace(ccHost.scContentProvider?.getHomunculus("adult"))
					}
					encounter?.getGender() == SCEHealthProfile.GenderType.MALE -> {
						h.stringReplace(ccHost.scContentProvider?.getHomunculus("male"))
					}
					else -> {
						h.stringReplace(ccHost.scContentProvider?.getHomunculus("female"))
					}
				}
			}

			titles = if (encounter?.ageGroup == SCEEncounter.AgeGroup.CHILD) ccHost.scContentProvider?.getPedTitles() else ccHost.scContentProvider?.getAdultTitles()
			catIndex = ccHost.scContentProvider?.getBodyAreaIndex(encounter?.ageGroup == SCEEncounter.AgeGroup.CHILD)

			// Row taps are routed by which adapter is current; a tap while adapterCurr matches
			// none of the three does nothing.
			listView?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
				val title: SCTitle?
				var bodyAreaId: String?
				if (adapterCurr === catAdapter) {
					// The row's text is passed on as the body-area id, which bodyAreaSelected
					// resolves against the body-area index.
					bodyAreaId = catAdapter?.getRowData(position)?.text
					bodyAreaSelected(bodyAreaId)
				} else if (adapterCurr === alphaAdapter) {
					title = alphaAdapter?.getRowData(position)?.`object` as? SCTitle
					if (title != null)
						topicSelected(title)
				} else if (adapterCurr === searchAdapter) {
					title = searchAdapter?.getRowData(position)?.`object` as? SCTitle
					if (title != null) {
						firebaseEvent(
								"select_from_search",
								Pair("from_module", ccHost.getString(R.string.analytics_event_value_symptoms)),
								Pair("item_title", title.title),
								Pair("item_id", title.id),
								Pair("query", searchEdit?.text.toString()),
								Pair("position", position.toString())
						)


						topicSelected(title)
					}

					// The query is recorded on every tap in search mode, even when the row holds
					// no SCTitle and no topic opens.
					encounter?.searchPerformed(searchEdit?.text.toString())
				}
			}

			// The to_mode label follows leftNavPosition, so this button reopens whichever
			// body-area presentation was last toggled; only the list presentation also logs a
			// screen view.
			btnBodyAreas?.setOnClickListener {
				if (leftNavPosition == POS_LEFT_HOMUNCULUS) {
					firebaseEvent(
							"change_browser_mode",
							Pair("from_module", ccHost.getString(R.string.analytics_event_value_symptoms)),
							Pair("from_mode", currNavMode),
							Pair("to_mode", ccHost.getString(R.string.analytics_event_value_homunculus))
					)
				}
				else if (leftNavPosition == POS_LEFT_LIST) {
					firebaseEvent(
							"change_browser_mode",
							Pair("from_module", ccHost.getString(R.string.analytics_event_value_symptoms)),
							Pair("from_mode", currNavMode),
							Pair("to_mode", ccHost.getString(R.string.analytics_event_value_body_area_list))
					)

					this.firebaseScreenView(ccHost.getString(R.string.analytics_screen_symptom_body_area_index))
				}

				navToBodyArea()
			}

			btnAlphaList?.setOnClickListener {
				firebaseEvent(
						"change_browser_mode",
						Pair("from_module", ccHost.getString(R.string.analytics_event_value_symptoms)),
						Pair("from_mode", currNavMode),
						Pair("to_mode", ccHost.getString(R.string.analytics_event_value_alphabetical))
				)

				navToAlphaList()
			}

			btnBodyAreaUIToggle?.setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View?) {
					toggleLeftNavPosition()
				}
			})

			// SEARCHING
			searchEdit?.addTextChangedListener(object : TextWatcher{
				// Empty text starts no search, so deleting the query leaves the previous results
				// in the adapter.
				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
					if(s != null && s.isNotEmpty()) {
						searchAdapter?.searchTopics(s.toString())
						hideSearchMessage()
					}
				}

				// Runs after onTextChanged has refreshed the results, so the count reflects the
				// new query; the no-results message shows only while search mode is current.
				override fun afterTextChanged(s: Editable) {
					if (searchAdapter?.count == 0 && adapterCurr === searchAdapter)
						// Show no results msg in preSearchMessage
						showEmptySearchMessage()
				}

				override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
				}
			})

			searchEdit?.onFocusChangeListener = MyFocusChangeListener()
			searchEdit?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
				// Ends typing by dimming the text and hiding the keyboard, but stays in search
				// mode; returning false leaves the default editor action handling in place.
				override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
					searchEdit?.isCursorVisible = false
					activateSearchText(false)

					val ach: ACHostActivity? = acHost
					ach?.hideKeyboard(ach,v)

					searchEdit?.clearFocus()
					return false
				}
			})

			btnSearchEditCancel?.setOnClickListener(){ clicked: View? ->
				firebaseEvent(
						"cancel_search",
						Pair("from_module", ccHost.getString(R.string.analytics_event_value_symptoms)),
						Pair("query", searchEdit?.text.toString())
				)


				val ach: ACHostActivity? = acHost
				ach?.hideKeyboard (ach, clicked)
				navFromSearch()
			}

			// A local copy lets the null check smart-cast the mutable field.
			val titles = this.titles
			if(titles != null) {
				alphaAdapter = CCAlphaAdapter(ccHost)
				alphaAdapter?.setRowValues(titles)
				searchAdapter = CCKeywordAdapter(inflater, ccHost)
				searchAdapter?.setRows(titles)
			}

			alphaLetterAdapter = CCAlphaLetterAdapter(inflater)
			alphabet?.adapter = alphaLetterAdapter

			catAdapter = CCCategoryAdapter(ccHost)
			catAdapter?.setBodyAreaList(catIndex)
			// Both start at catAdapter, so leaving search returns to body areas unless the
			// alphabetical list was visited first.
			adapterCurr = catAdapter
			adapterPrev = adapterCurr

			navToBodyArea()
		}
		else {
			Log.e(TAG,"onCreateView() : ccHost was null!")
		}

		return view
	}


	/**
	 * adapterPrev is updated only when leaving the alphabetical list; coming from search,
	 * navFromSearch has already used it.
	 */
	internal fun navToBodyArea() {
		if (adapterCurr === alphaAdapter)
			adapterPrev = adapterCurr
		adapterCurr = catAdapter
		listView?.adapter = catAdapter
		styleSelect(btnBodyAreas)

		searchEdit?.clearFocus()
		if (alphabet?.visibility == View.VISIBLE)
			hideAlphabet()

		// show the toggle button
		btnBodyAreaUIToggle?.visibility = View.VISIBLE
		// The toggle shows the icon of the other presentation: the list icon while the homunculus
		// is shown, the child icon while the list is shown.
		if (leftNavPosition == POS_LEFT_HOMUNCULUS) {
			setToggleToListIcon()
			showHomunculus()
			currNavMode = this.ccHost?.getString(R.string.analytics_event_value_homunculus)
		} else {
			setToggleToChildIcon()
			currNavMode = this.ccHost?.getString(R.string.analytics_event_value_body_area_list)
		}
	}


	/**
	 * Also the return path from search when search was entered from this list; the toggle is
	 * hidden because it only applies to body areas.
	 */
	internal fun navToAlphaList() {
		currNavMode = this.ccHost?.getString(R.string.analytics_event_value_alphabetical)

		if (adapterCurr === catAdapter)
			adapterPrev = adapterCurr
		adapterCurr = alphaAdapter
		listView?.adapter = alphaAdapter
		styleSelect(btnAlphaList)
		showAlphabet()

		searchEdit?.clearFocus()

		btnBodyAreaUIToggle?.visibility = View.GONE
		showList()
	}


	/**
	 * Whatever mode was current becomes adapterPrev, and the old results are cleared before the
	 * list shows searchAdapter, so the list starts empty under the prompt.
	 */
	private fun navToSearch() {
		currNavMode = this.ccHost?.getString(R.string.analytics_event_value_keyword_search)

		// clear curr result list
		searchEdit?.isCursorVisible = true
		searchEdit?.hint = ""
		activateSearchText(true)
		searchAdapter?.clear()

		adapterPrev = adapterCurr
		adapterCurr = searchAdapter
		listView?.adapter = searchAdapter

		btnSearchEditCancel?.visibility = View.VISIBLE
		// The hidden button group doubles as the marker for search mode, which onResume checks.
		buttonGroup?.visibility = View.GONE
		if (alphabet?.visibility == View.VISIBLE)
			hideAlphabet()
		showPreSearchMessage()

		btnBodyAreaUIToggle?.visibility = View.GONE
		showList()
	}
	/**
	 * The search field is reset before the previous mode is restored, and the message is hidden
	 * last because neither target mode hides it.
	 */
	internal fun navFromSearch() {
		buttonGroup?.visibility = View.VISIBLE
		resetSearch()
		if (adapterPrev === alphaAdapter)
			navToAlphaList()
		else
			navToBodyArea()
		hideSearchMessage()
	}


	/**
	 * An id missing from the index falls back to itself as the title; for example, an id of "X"
	 * with no matching category gives baTitle "X". That title, not the id, is recorded and used to
	 * fetch the topic list.
	 */
	internal fun bodyAreaSelected(bodyArea: String?) {
		if (bodyArea != null) {
			var m: List<CCRowData>? = null
			var ageGroup: SCEEncounter.AgeGroup? = ccHost?.encounter?.ageGroup
			var forPed: Boolean = (ageGroup === SCEEncounter.AgeGroup.CHILD)
			var baIdx = ccHost?.scContentProvider?.getBodyAreaIndex(forPed)
			var scc: SCCategory? = baIdx?.getById(bodyArea)
			var baTitle: String = scc?.title ?: bodyArea

			firebaseEvent(
					"select_body_area",
					Pair("age_group", encounter?.ageGroupLabel),
					Pair("body_area", bodyArea),
					Pair("from_screen", currNavMode)
			)

			encounter?.selectBodyArea(baTitle)  // Record the user's body area choice
			// The gender code defaults to "ANY" when the encounter has none.
			m = ccHost?.scContentProvider?.getBodyAreaTopicList(baTitle, (encounter?.ageGroup === SCEEncounter.AgeGroup.CHILD), (encounter?.getGenderCodeString() ?: "ANY"))
			var f: CCFragTopicList = CCFragTopicList()
			f.type = CCFragTopicList.TYPE_BODY_AREA_LIST
			if (m != null)
				f.setTopicList(m)

			f.title = baTitle
			ccHost?.showFragment(f, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
		}
		else {
			// title here is the fragment's own title property, since this method has no title
			// parameter.
			Log.e(TAG,"bodyAreaSelected(${bodyArea}::${title}) : bodyArea was null")
		}
	}


	/**
	 * Regular topics open in a problem fragment; special topics open in a special-topic template
	 * and are recorded on the encounter as viewed. A null title id is looked up as "0".
	 */
	internal fun topicSelected(title: SCTitle) {
		var ccHost:CCHostActivity? = this.ccHost
		if (ccHost != null) {
			firebaseEvent(
					"select_care_guide",
					Pair("age_group", encounter?.ageGroupLabel),
					Pair("title", title.title),
					Pair("id", title.id)
			)

			if (!title.isSpecialtopic) {
				var topic: SCTopic? = ccHost.scContentProvider?.getTopic(title.id ?: "0")
				var f: CCFragProblem = CCFragProblem()
				topic?.apply{ f.setSCTopic(this) }
				ccHost.showFragment(f, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
			}
			else {
				var stopic: SCSpecialTopic? = ccHost.scContentProvider?.getSpecialTopic(title.id ?: "0")
				// Missing special-topic fields are recorded as empty strings rather than skipping
				// the record.
				encounter?.topicViewed(SCETopicStub(stopic?.id ?:"", stopic?.title?:"", "specialtopic"))

				var sToArgs = ACShowViewAction(ccHost)
				sToArgs.template = "specialtopic"
				sToArgs.title = stopic?.title
				var f: CCFragSpecialTopic = CCFragSpecialTopic()
				f.resource = stopic?.id
				f.type = "specialtopic-st"
				f.rightNavShowRules(false, false)
				f.setAnalyticsScreen(ccHost.getString(R.string.analytics_screen_special_topic))
				f.showViewAction = sToArgs
				ccHost.showFragment(f, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
			}
		}
	}


	/**
	 * Restores the idle search look: hint text, no query, dimmed colour and no cancel button.
	 */
	private fun resetSearch() {
		searchEdit?.hint = this.ccHost?.getString(R.string.search)
		searchEdit?.setText("")
		activateSearchText(false)
		btnSearchEditCancel?.visibility = View.GONE
	}


	/**
	 * Reserves a 30dp right margin for the letter strip; at density 2.0 that is 60px. The letter
	 * listener is reassigned on each call.
	 */
	private fun showAlphabet() {
		val params: ViewGroup.MarginLayoutParams? = listView?.layoutParams as ViewGroup.MarginLayoutParams?
		params?.rightMargin = (30.0f * resources.displayMetrics.density).toInt()
		listView?.layoutParams = params
		alphabet?.visibility = View.VISIBLE
		alphabet?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
			val target: Int? = alphaAdapter?.positionOf(alphaLetterAdapter?.getItem(position) as String)
			if (target!= null)
				listView?.setSelection(target)
		}
	}


	/**
	 * Zeroes the right margin so the list reclaims the strip's width.
	 */
	private fun hideAlphabet() {
		val params: ViewGroup.MarginLayoutParams? = listView?.layoutParams as ViewGroup.MarginLayoutParams?
		val margin: Float = 0.0f
		params?.rightMargin = (margin * resources.displayMetrics.density).toInt()
		listView?.layoutParams = params

		alphabet?.visibility = View.GONE
	}


	/**
	 * Shows whether the field is active through text colour and selected state only; it does
	 * nothing when ccHost is null.
	 */
	private fun activateSearchText(active: Boolean) {
		ccHost?.let {
			if (active) {
				searchEdit?.setTextColor(ContextCompat.getColor(it as Context, R.color.primaryText))
				searchEdit?.isSelected = true
			} else {
				searchEdit?.setTextColor(ContextCompat.getColor(it as Context, R.color.secondaryText))
				searchEdit?.isSelected = false
			}
		}
	}


	/**
	 * Marks one of the two mode buttons selected with contrast text and gives the other
	 * background-coloured text; any other view changes nothing.
	 */
	private fun styleSelect(tv: TextView?) {
		ccHost?.also {
			if (tv == this.btnBodyAreas) {
				this.btnBodyAreas?.isSelected = true
				this.btnAlphaList?.isSelected = false

				this.btnBodyAreas?.setTextColor(ContextCompat.getColor(it as Context, R.color.segmented_control_primary_contrast))
				this.btnAlphaList?.setTextColor(ContextCompat.getColor(it as Context, R.color.segmented_control_primary_background))
			}
            else if (tv == this.btnAlphaList) {
				this.btnAlphaList?.isSelected = true
				this.btnBodyAreas?.isSelected = false

				this.btnAlphaList?.setTextColor(ContextCompat.getColor(it as Context, R.color.segmented_control_primary_contrast))  // Text Color
				this.btnBodyAreas?.setTextColor(ContextCompat.getColor(it as Context, R.color.segmented_control_primary_background))
			}
		}
	}


	/**
	 * Switches between homunculus and list; the event reads currNavMode before it is updated, so
	 * from_mode is the presentation being left.
	 */
	private fun toggleLeftNavPosition() {
		if (leftNavPosition == POS_LEFT_HOMUNCULUS) {
			leftNavPosition = POS_LEFT_LIST
			setToggleToChildIcon()
			showList()

			firebaseEvent(
					"change_browser_mode",
					Pair("from_module", ccHost?.getString(R.string.analytics_event_value_symptoms)),
					Pair("from_mode", currNavMode),
					Pair("to_mode", ccHost?.getString(R.string.analytics_event_value_body_area_list))
			)
			currNavMode = this.ccHost?.getString(R.string.analytics_event_value_body_area_list)
		}
		else {
			leftNavPosition = POS_LEFT_HOMUNCULUS
			setToggleToListIcon()
			showHomunculus()

			firebaseEvent(
					"change_browser_mode",
					Pair("from_module", ccHost?.getString(R.string.analytics_event_value_symptoms)),
					Pair("from_mode", currNavMode),
					Pair("to_mode", ccHost?.getString(R.string.analytics_event_value_homunculus))
			)
			currNavMode = this.ccHost?.getString(R.string.analytics_event_value_homunculus)
		}
	}


	/**
	 * Shown while the list presentation is active, offering to switch back to the homunculus.
	 */
	private fun setToggleToChildIcon() {
		if (btnBodyAreaUIToggle != null)
			btnBodyAreaUIToggle?.text = this.ccHost?.getIcon(POS_LEFT_HOMUNCULUS,"fa-child")
	}
	/**
	 * Shown while the homunculus is active, offering to switch to the list.
	 */
	private fun setToggleToListIcon() {
		if (btnBodyAreaUIToggle != null)
			btnBodyAreaUIToggle?.text = this.ccHost?.getIcon(POS_LEFT_HOMUNCULUS,"fa-th-list")
	}

	/**
	 * The frame fills its parent so the WebView has the full area, and the list is removed from
	 * layout.
	 */
	private fun showHomunculus() {
		var layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
		contentFrame?.layoutParams = layoutParams
		listView?.visibility = View.GONE
		homunculus?.visibility = View.VISIBLE
	}


	/**
	 * The frame wraps its content; the WebView is INVISIBLE rather than GONE, so it keeps its
	 * layout bounds.
	 */
	private fun showList() {
		var layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
		contentFrame?.layoutParams = layoutParams
		listView?.visibility = View.VISIBLE
		homunculus?.visibility = View.INVISIBLE
	}


	/**
	 * The prompt text depends on the encounter; with no encounter the text is set to null.
	 */
	private fun showPreSearchMessage() {
		if (preSearchMessage != null)
			preSearchMessage?.visibility = View.VISIBLE

		if(preSearchMessage != null)
			preSearchMessage?.text = encounter?.let { ccHost?.getFlexibleString(R.array.with_context_use_keywords, it) }
	}


	private fun showEmptySearchMessage() {
		if (preSearchMessage != null)
			preSearchMessage?.visibility = View.VISIBLE

		if(preSearchMessage != null)
			preSearchMessage?.text = ccHost?.getString(R.string.msg_no_results)
	}


	private fun hideSearchMessage() {
		preSearchMessage?.visibility = View.GONE
	}

	override fun onStart() {
		super.onStart()
		this.firebaseScreenView(this.ccHost?.getString(R.string.analytics_screen_symptom_browser))
	}

	/**
	 * The base URL lets relative references in the page resolve from the homunculus asset folder;
	 * this reload happens on every resume.
	 */
	override fun onResume() {
		super.onResume()

		homunculus?.loadDataWithBaseURL("file:///android_asset/config/mustache/homunculus/2/", homuncData, "text/html", "utf-8", null)

		val ccHost: CCHostActivity? = this.ccHost
		if (ccHost != null) {
			ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)?.let {
				// The onboarding overlay shows while the flag is missing or true; the overlay is
				// given the same key.
				if (it.getBoolean("ModSBDontShow", true)) {
					var f: CCFragModularOnboarding = CCFragModularOnboarding()
					f.setData(ccHost.scOnboardingFilename, ccHost)
					f.setPrefsKey("ModSBDontShow")
					f.setAnalyticsScreen(ccHost.getString(R.string.analytics_screen_symptom_browser_onboarding))
					ccHost.showFragment(f, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
				}
			}
		}

		// On every resume the search field returns to its hint with no text. Search mode returns
		// to the previous list mode; any other list mode is not changed.
		if (buttonGroup?.visibility == View.GONE)
			// Called here only when search mode was active on pause.
			navFromSearch()
		else
			resetSearch()
	}

	/**
	 * The first focus enters search mode and logs it; refocusing while already in search only
	 * restores the active look that onEditorAction dimmed.
	 */
	private inner class MyFocusChangeListener : View.OnFocusChangeListener {

		override fun onFocusChange(v: View, hasFocus: Boolean) {
			if (v.id == R.id.edit && hasFocus) {
				if (adapterCurr !== searchAdapter) {
					firebaseEvent(
							"change_browser_mode",
							Pair("from_module", ccHost?.getString(R.string.analytics_event_value_symptoms)),
							Pair("from_mode", currNavMode),
							Pair("to_mode", ccHost?.getString(R.string.analytics_event_value_keyword_search))
					)

					firebaseScreenView(ccHost?.getString(R.string.analytics_screen_symptom_keyword_search))

					navToSearch()
				} else {
					searchEdit?.isCursorVisible = true
					searchEdit?.hint = ""
					activateSearchText(true)
				}
			}
		}
	}


	private inner class Homunculus_WebViewClient : WebViewClient() {
		override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
			if (url.startsWith("bodyarea://")) {
				val bodyarea: String = url.substring(url.indexOf("//") + 2)
				try {
					var unescapedUrl = URLDecoder.decode(bodyarea, "utf-8")
					bodyAreaSelected(unescapedUrl)
				} catch (ex: Exception) {
					// A decode failure is logged and the link is still consumed, so nothing loads
					// in the WebView.
					Log.e(TAG, "" + ex.message)
				}
				return true
			}
			// Any other URL loads in the WebView as usual.
			return false
		}
	}


	companion object {
		const val TAG:String = "CCFragSymptomBrowser"
		/**
		 * The two position values are only compared with each other and stored in leftNavPosition.
		 */
		private const val POS_LEFT_HOMUNCULUS = 2000
		private const val POS_LEFT_LIST = 2001
	}
}
