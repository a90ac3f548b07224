/*
 * Shows facility search results in a scrolling list fed by a view model that is shared through the
 * host activity. onCreateView inflates the layout, builds an adapter configured from fragment
 * arguments, and observes the list, download count and searching state, passing each change to the
 * adapter on the list's message queue. Scrolling to the end asks the view model for the next page.
 * Tapping a row requests that facility's details, logs an analytics event and pushes the facility
 * view. If the list view or the host is missing, the inflated layout is returned with none of this
 * wiring.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.adapter.CFContactBaseAdapter
import com.velvetro.cfframework.adapter.CFFacilityAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.model.CFContactBase
import com.velvetro.cfframework.viewModel.CFFacilityViewModel

class CFFacilityResultsFragment : CCBaseFragment() {

    companion object {
        private const val TAG = "CFFacilityResultsFrag"
        const val VIEW_NAME = "CFFacilityResults"
        /**
         * Argument key read as a Boolean to override the adapter's default address display.
         */
        const val KEY_SHOW_ADDRESS = "ShowAddress"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Kept in a local so the scroll listener below can query visible positions on the same
        // instance.
        val linearLayoutManager = LinearLayoutManager(ccHost)

        val view = inflater.inflate(R.layout.cf_frag_contact_search_results, container, false)
        val rv: RecyclerView? = view.findViewById(R.id.rv)
        if (rv!=null) {
            rv.layoutManager = linearLayoutManager
            rv.itemAnimator = DefaultItemAnimator()
            val host = ccHost
            if (host!=null) {
                val title: String = host.getString(R.string.find_a_location)
                this.title = title
                val adapter = CFFacilityAdapter(host)
                // The adapter default is kept only when there is no arguments bundle. With a
                // bundle but no key, getBoolean returns false.
                adapter.showAddress = arguments?.getBoolean(KEY_SHOW_ADDRESS)?:adapter.showAddress
                adapter.showSubtitle = arguments?.getBoolean("ShowSubtitle")?:adapter.showSubtitle

                rv.adapter = adapter
                // The view model is shared through the host activity.
                val searchViewModel = ViewModelProvider(host).get(CFFacilityViewModel::class.java)

                // Observers are tied to viewLifecycleOwner, so they stop when the view is
                // destroyed, not when the fragment is.
                searchViewModel.list.observe(viewLifecycleOwner) {
                    // Posting defers the adapter change until the current layout or scroll pass is
                    // done.
                    rv.post {
                        adapter.updateList(it)
                    }
                }

                searchViewModel.downloadCount.observe(viewLifecycleOwner) {
                    rv.post {
                        // All three values are re-read when the runnable runs, so the adapter gets
                        // the latest state, not the emitted one. A missing searching value counts
                        // as still searching.
                        val dlCount = searchViewModel.downloadCount.value?:0
                        val count = searchViewModel.count.value?:0
                        val searching = searchViewModel.searching.value?:true
                        adapter.updateCount(
                            dlCount,
                            count,
                            searching
                        )
                    }
                }

                rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(
                        recyclerView: RecyclerView,
                        dx: Int,
                        dy: Int
                    ) {
                        super.onScrolled(recyclerView, dx, dy)

                        // With 20 items and index 19 fully visible, 19 >= 19 is true. With an
                        // empty list, the position is NO_POSITION (-1) and the count is 0, so -1
                        // >= -1 is also true. The check runs on every onScrolled callback, so
                        // getNextPage can be called repeatedly while the end stays in view.
                        val endHasBeenReached =
                            linearLayoutManager.findLastCompletelyVisibleItemPosition() >= linearLayoutManager.itemCount - 1

                        if (endHasBeenReached) {
                            searchViewModel.getNextPage()
                        }
                    }
                })
                val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)

                searchViewModel.searching.observe(viewLifecycleOwner) {
                    // The progress bar changes at once, outside the post. The adapter catches up
                    // on the next queue pass.
                    if (searchViewModel.searching.value==true) {
                        progressBar?.visibility = View.VISIBLE
                    } else {
                        progressBar?.visibility = View.GONE
                    }
                    rv.post {
                        adapter.updateSearching(it)
                        // A missing zip is passed as an empty string, both here and when building
                        // the distance text on tap.
                        adapter.updateZip(searchViewModel.zip.value?:"")
                        // A missing searching value means not searching, unlike the default used
                        // for download updates.
                        adapter.updateCount(
                            searchViewModel.downloadCount.value?:0,
                            searchViewModel.count.value?:0,
                            searchViewModel.searching.value?:false
                        )
                    }
                }

                rv.addOnItemTouchListener(
                    object : CFRecyclerItemClickListener(host, object : CFRecyclerItemClickListener.OnItemClickListener {
                        override fun onItemClick(v: View, position: Int) {
                            run {
                                // The tapped position indexes straight into the adapter's current
                                // list.
                                val facility = adapter.getObject(position)
                                val facilityId = facility.id
                                val cfContact = facility as CFContactBase
                                // Distance text is built from the tapped contact and the zip
                                // current at tap time. It is passed along with the id so the view
                                // model has it with the details request.
                                searchViewModel.getIndividual(facilityId, CFContactBaseAdapter.buildDistanceText(cfContact, host, searchViewModel.zip.value?:""))

                                // The analytics parameter names and values both come from string
                                // resources.
                                val bundle = Bundle()
                                bundle.putString(
                                    host.resources.getString(R.string.analytics_event_parameter_category),
                                    host.getString(R.string.analytics_event_select_loc)
                                )
                                bundle.putString(
                                    host.resources.getString(R.string.analytics_event_parameter_title),
                                    facility.title
                                )
                                val analyticsEventName = host.resources.getString(R.string.analytics_event_contact_viewed)
                                host.customFirebaseEvent(analyticsEventName, bundle)
                                // The facility view is pushed after getIndividual has been called
                                // on the shared view model.
                                val action = ACShowViewAction(host)
                                action.view = "CFFacility"
                                action.mode = "push"
                                action.execute()
                            }
                        }
                    }) {}
                )
            }
        }
        return view
    }

}
