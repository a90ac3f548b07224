/*
 * Shows a list of dosage tables for either children or adults, chosen by isPeds, which starts as
 * child. onCreateView builds a CCDosageAdapter over the host content provider's rows and makes
 * each row tap open a CCFragSpecialTopic for that dosage, while setPeds swaps the rows later. The
 * title is set only in onCreateView, so a setPeds call after that reloads the rows but leaves the
 * title as it was.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.sc.CCDosageAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic

class CCFragDosageTableList : CCBaseFragment() {

	companion object {
		private const val TAG = "CCFragDosageTableList"
	}

	/**
	 * Null until onCreateView runs with a host, so before that setPeds only stores the flag.
	 */
	internal var adapter: CCDosageAdapter? = null
	internal var isPeds = true

	// Switches between child and adult tables and reloads the rows
	fun setPeds(value: Boolean) {
		isPeds = value
		val c = ccHost
		if (c != null) {
			val al = c.scContentProvider?.getDosageRows(isPeds)
			if (al != null) {
				adapter?.setRowValues(al)
			}
		}
		// Runs even without a host or new rows, so the list redraws with whatever rows the adapter
		// already holds.
		adapter?.notifyDataSetChanged()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		super.onCreateView(inflater, container, savedInstanceState)

		val v = inflater.inflate(R.layout.ac_frag_ba_topic_list, container, false)
		val listView = v.findViewById<ListView>(R.id.list)

		// Without a host nothing is set up, and the inflated layout is returned with no adapter
		// and no title.
		val c = ccHost
		if (c != null) {
			adapter = CCDosageAdapter(inflater, c)
			val al = c.scContentProvider?.getDosageRows(isPeds)
			if (al != null) {
				adapter?.setRowValues(al)
			}
			if (listView != null) {
				listView.adapter = adapter
				listView.onItemClickListener =
					AdapterView.OnItemClickListener { _, _, _, id ->
						val dosage = c.scContentProvider?.getDosage("$id")
						if (dosage != null) {
							// The event reads isPeds at tap time, so it reflects any later setPeds
							// call.
							this@CCFragDosageTableList.firebaseEvent(
								"view_dosage_table",
								"age_group" to if (isPeds) c.getString(R.string.analytics_event_value_child) else c.getString(R.string.analytics_event_value_adult),
								"title" to dosage.title,
								"id" to dosage.id,
								"from" to if (isPeds) c.getString(R.string.analytics_event_value_child_dosage_tables) else c.getString(R.string.analytics_event_value_adult_dosage_tables)
							)
							val sva = ACShowViewAction(c)
							sva.template = "specialtopic"
							sva.title = dosage.shortTitle
							val frag = CCFragSpecialTopic()
							// The new fragment gets the dosage id as its resource and a fixed
							// type, and it is shown with PUSH navigation.
							frag.resource = dosage.id
							frag.type = "specialtopic-d"
							frag.setAnalyticsScreen(c.getString(R.string.analytics_screen_dosage_table))
							frag.showViewAction = sva
							c.showFragment(
								frag, ACTransactionConfig(
									ACBaseFragment.NavMode.PUSH
								)
							)
						} else {
							Log.e(TAG, "onCreateView no dosage found for: $id")
						}

					}
			}
			title = if (isPeds) {
				c.getString(R.string.title_child_dosage_tables)
			} else {
				c.getString(R.string.title_adult_dosage_tables)
			}
		}

		return v
	}


	override fun onStart() {
		super.onStart()
		// A null host gives a null screen name here.
		firebaseScreenView(
			if (isPeds) {
				ccHost?.getString(R.string.analytics_screen_child_dosage_tables)
			} else {
				ccHost?.getString(R.string.analytics_screen_adult_dosage_tables)
			}
		)
	}
}
