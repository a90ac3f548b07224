/*
 * Shows contact search results in a vertical list fed by a CFContactViewModel that is scoped to
 * the host activity, so it is shared with other screens of the same host. onCreateView inflates
 * the layout and wires an adapter to the view model's list, download count, count and searching
 * values. It asks for the next page when the list reaches its end, and on a tap it loads the
 * chosen contact, logs an analytics event and pushes the "CFContact" view. All wiring after
 * inflation happens only when both the RecyclerView and the host exist; otherwise the bare layout
 * is returned.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.adapter.CFContactAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.model.CFContact
import com.velvetro.cfframework.viewModel.CFContactViewModel

open class CFContactResultsFragment : CCBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val mLayoutManager = LinearLayoutManager(ccHost)
        val rootView = inflater.inflate(R.layout.cf_frag_contact_search_results, container, false)
        val rv = rootView.findViewById<RecyclerView>(R.id.rv)
        rv?.let {
            rv.layoutManager = mLayoutManager
            rv.itemAnimator = DefaultItemAnimator()
            ccHost?.let {
                val flowTitle = ccHost!!.getString(R.string.providers)
                title = flowTitle
                val adapter = CFContactAdapter(ccHost!!)
                // When arguments exist but lack the key, getBoolean yields false, so only a null
                // arguments bundle keeps the adapter's own default.
                adapter.showSubtitle = arguments?.getBoolean(KEY_SHOW_SUBTITLE) ?: adapter.showSubtitle
                rv.adapter = adapter

                val model = ViewModelProvider(ccHost!!).get(CFContactViewModel::class.java)
                model.list.observe(viewLifecycleOwner, Observer<List<CFContact>> { list ->
                    rv.post {
                        adapter.updateList(list)
                    }
                })
                model.downloadCount.observe(viewLifecycleOwner, Observer<Int> { download ->
                    rv.post {
                        // All three values are read fresh when the posted block runs rather than
                        // taken from the emitted value, and searching counts as true while unset.
                        val dl = model.downloadCount.value ?: 0
                        val ct = model.count.value ?: 0
                        val s = model.searching.value ?: true
                        adapter.updateCount(dl, ct, s)
                    }
                })
                // Request the next page once the last item is fully visible
                rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // This is -1 when no item is fully visible. With 10 items, position 9
                        // gives 9 >= 9 and requests a page, and an empty list gives -1 >= -1, so
                        // it requests too.
                        val past = mLayoutManager.findLastCompletelyVisibleItemPosition()
                        if (past >= mLayoutManager.itemCount - 1) {
                            // Runs on each scroll callback while the end is visible, so several
                            // requests can follow one another.
                            model.getNextPage()
                        }
                    }
                })
                val progressBar: ProgressBar? = rootView.findViewById<ProgressBar>(R.id.progress_bar)
                model.searching.observe(viewLifecycleOwner, Observer<Boolean> { b ->
                    if (model.searching.value == true) {
                        progressBar?.visibility = View.VISIBLE
                    } else {
                        progressBar?.visibility = View.GONE
                    }
                    rv.post {
                        adapter.updateSearching(b)
                        // The zip shown is refreshed only when searching changes, and a null zip
                        // is passed as an empty string.
                        adapter.updateZip(model.zip.value ?: "")
                    }
                })
                rv.addOnItemTouchListener(object : CFRecyclerItemClickListener(ccHost!!,
                        object : CFRecyclerItemClickListener.OnItemClickListener {
                            override fun onItemClick(v: View, position: Int) {
                                // The position from the touch listener is used directly as the
                                // adapter index.
                                val contact: CFContact = adapter.getObject(position)
                                // Only the id reaches the shared view model here; the contact
                                // itself is not handed to the view pushed below.
                                model.getIndividual(contact.id)

                                val analytics = Bundle()
                                analytics.putString(ccHost!!.resources.getString(R.string.analytics_event_parameter_category), ccHost!!.getString(R.string.analytics_event_select_prov))
                                analytics.putString(ccHost!!.resources.getString(R.string.analytics_event_parameter_title), contact.title)
                                ccHost!!.customFirebaseEvent(ccHost!!.resources.getString(R.string.analytics_event_contact_viewed), analytics)

                                // Pushes the "CFContact" view after the load request and the
                                // analytics event, in that order.
                                val action = ACShowViewAction(ccHost!!)
                                action.view = "CFContact"
                                action.mode = "push"
                                action.execute()
                            }
                        }) {

                })
            }
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        ccHost?.let{
            // Runs on every start, so returning to this fragment from another screen logs the
            // screen again.
            it.firebaseScreen(ccHost?.getString(R.string.analytics_screen_providers))
        }
    }

    companion object {
        const val TAG = "CFContactResultsFrag"
        const val VIEW_NAME = "CFContactResults"
        const val KEY_SHOW_SUBTITLE = "ShowSubtitle"
    }
}
