/*
 * Shows a first-aid topic list that can be filtered from a search field, and opens a special-topic
 * screen for the tapped row. All wiring happens in onCreateView: the adapter is filled from the
 * host's content provider, then click, focus, editor-action, cancel and text-change listeners are
 * attached. The text watcher sets usingSearch from whether the query is empty, and the click
 * listener reads it to decide whether to log a search selection. Focusing the field enters search
 * mode, and the cancel button returns to alphabetical mode through resetSearch; analytics events
 * mark each switch.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.sc.CCFirstAidAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCFirstAid

class CCFragFirstAid : CCBaseFragment() {

	internal var listView: ListView? = null

	private var adapter: CCFirstAidAdapter? = null

	private var btnSearchEditCancel: TextView? = null

	internal var searchEdit: EditText? = null

	/**
	 * True only while the search field holds non-empty text; set by the text watcher and cleared
	 * here at view creation and in resetSearch.
	 */
	internal var usingSearch = false

	private var searchMessage: TextView? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)

		val view = inflater.inflate(R.layout.ac_frag_first_aid, container, false)

		// Cleared on each view creation so a flag left from an earlier view does not mark new
		// clicks as search selections.
		usingSearch = false

		val host = ccHost
		// Without a host nothing is looked up or wired, and the bare inflated view is returned.
		if (host != null) {
			title = host.getString(R.string.title_first_aid)

			firebaseScreenView(host.getString(R.string.analytics_screen_first_aid_index))

			listView = view.findViewById(R.id.list)
			searchEdit = view.findViewById(R.id.edit)
			searchMessage = view.findViewById(R.id.search_msg)

			// The host must be an ACHostActivity; the cast throws otherwise.
			adapter = CCFirstAidAdapter(host as ACHostActivity)

			if (adapter != null) {
				// The boolean passed to getFirstAidList selects which list feeds each adapter
				// setter.
				adapter!!.setLifeThreateningList(host.scContentProvider?.getFirstAidList(true))
				adapter!!.setFullList(host.scContentProvider?.getFirstAidList(false))

				btnSearchEditCancel = view.findViewById(R.id.cancelButton)

				listView = view.findViewById(R.id.list)
				listView?.setAdapter(adapter)

				listView?.onItemClickListener = object : AdapterView.OnItemClickListener {

					override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, rowId: Long) {

						val model = adapter!!.getRowData(position)
						// A safe cast: if the row's object is not an SCFirstAid, firstAid is null,
						// the events log the placeholder strings and the opened fragment gets a
						// null resource.
						val firstAid = model?.`object` as? SCFirstAid

						if (usingSearch) {
							firebaseEvent("select_from_search",
									"from_module" to host.getString(R.string.analytics_event_value_first_aid),
									"item_title" to (firstAid?.title ?: "TITLE MISSING"),
									"item_id" to (firstAid?.id ?: "ID MISSING"),
									"query" to searchEdit?.text.toString(),
									"position" to position.toString())
						}

						// The action carries the template and title, and the fragment carries the
						// topic id and type; both are set before the fragment is pushed.
						val showViewAction = ACShowViewAction(host as ACHostActivity)
						showViewAction.template = "specialtopic"
						showViewAction.title = firstAid?.title

						val fragSpecialTopics = CCFragSpecialTopic()
						fragSpecialTopics.resource = firstAid?.id
						fragSpecialTopics.type = "specialtopic-fa"
						fragSpecialTopics.setAnalyticsScreen(host.getString(R.string.analytics_screen_first_aid_topic))
						fragSpecialTopics.showViewAction = showViewAction

						firebaseEvent("view_first_aid",
								"title" to (firstAid?.title ?: "TITLE MISSING"),
								"id" to (firstAid?.id ?: "ID MISSING"))

						host.showFragment(fragSpecialTopics, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
					}
				}

				val myFocusChangeListener = MyFocusChangeListener()
				searchEdit?.onFocusChangeListener = myFocusChangeListener

				// Submitting from the keyboard dims the text, hides the keyboard and drops focus,
				// which makes the focus listener hide the cancel button. Returning false leaves
				// the default editor handling in place.
				searchEdit?.setOnEditorActionListener { view, _, _ ->
					searchEdit?.isCursorVisible = false
					activateSearchText(false)

					val currentActivity = acHost
					currentActivity?.hideKeyboard(currentActivity, view)
					searchEdit?.clearFocus()

					false
				}

				btnSearchEditCancel?.setOnClickListener {
					// Logged before resetSearch, because resetting empties the field and the query
					// would be lost.
					firebaseEvent("cancel_search",
							"from_module" to host.getString(R.string.analytics_event_value_first_aid),
							"query" to searchEdit?.text.toString())

					val currentActivity = acHost
					currentActivity?.hideKeyboard(currentActivity, it)

					// resetSearch's setText("") fires onTextChanged with empty text, which clears
					// usingSearch and resets the adapter.
					resetSearch()

					firebaseEvent("change_browser_mode",
							"from_module" to host.getString(R.string.analytics_event_value_first_aid),
							"from_mode" to host.getString(R.string.analytics_event_value_keyword_search),
							"to_mode" to host.getString(R.string.analytics_event_value_alphabetical))

					firebaseScreenView(host.getString(R.string.analytics_screen_first_aid_index))
				}

				searchEdit?.addTextChangedListener(object : TextWatcher {
					override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

					// Every change filters or resets the adapter, sets it on the list again and
					// hides any no-results message. afterTextChanged then runs on the filtered
					// data, so a query with no match gives a count of 0 and shows the message.
					override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
						if (s != null) {
							if (s.isEmpty()) {
								usingSearch = false
								adapter!!.reset()
							} else {
								usingSearch = true
								adapter!!.searchString(s.toString())
							}

							listView?.setAdapter(adapter)

							hideSearchMessage()
						}
					}

					override fun afterTextChanged(s: Editable) {
						if (adapter!!.count == 0) {
							showEmptySearchMessage()
						}
					}
				})
			}
		}

		return view
	}

	/**
	 * Does nothing if the layout has no search message view.
	 */
	internal fun showEmptySearchMessage() {
		if (searchMessage != null) {
			searchMessage!!.visibility = View.VISIBLE
			searchMessage!!.text = ccHost?.getString(R.string.msg_no_results)
		}
	}

	internal fun hideSearchMessage() {
		searchMessage?.visibility = View.GONE
	}

	/**
	 * Text colour and selected state show whether the field is being edited: primary colour when
	 * active, secondary when not.
	 */
	internal fun activateSearchText(activate: Boolean) {
		val host = ccHost
		if (host != null) {
			if (activate) {
				searchEdit?.setTextColor(ContextCompat.getColor(host, R.color.primaryText))
				searchEdit?.isSelected = true
			} else {
				searchEdit?.setTextColor(ContextCompat.getColor(host, R.color.secondaryText))
				searchEdit?.isSelected = false
			}
		}
	}

	internal fun resetSearch() {
		usingSearch = false

		// The hint is restored here because gaining focus clears it.
		searchEdit?.hint = ccHost?.getString(R.string.search)
		searchEdit?.setText("")

		activateSearchText(false)

		searchEdit?.clearFocus()
	}

	companion object {

		private const val TAG = "CCFragFirstAid"

		const val VIEW_NAME = "CCFirstAid"
	}

	/**
	 * Reacts only to the search field: gaining focus enters search mode and shows the cancel
	 * button; losing focus hides the button.
	 */
	private inner class MyFocusChangeListener : View.OnFocusChangeListener {

		override fun onFocusChange(v: View, hasFocus: Boolean) {
			if (v.id == R.id.edit && hasFocus) {
				val host = ccHost
				host?.let {
					firebaseEvent("change_browser_mode",
							"from_module" to it.getString(R.string.analytics_event_value_first_aid),
							"from_mode" to it.getString(R.string.analytics_event_value_alphabetical),
							"to_mode" to it.getString(R.string.analytics_event_value_keyword_search))

					firebaseScreenView(it.getString(R.string.analytics_screen_first_aid_search))
				}

				searchEdit?.isCursorVisible = true
				searchEdit?.hint = ""

				activateSearchText(true)

				btnSearchEditCancel?.visibility = View.VISIBLE
			}

			if (v.id == R.id.edit && !hasFocus) {
				btnSearchEditCancel?.visibility = View.GONE
			}
		}
	}
}
