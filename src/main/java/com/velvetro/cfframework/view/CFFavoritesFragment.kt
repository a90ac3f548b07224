/*
 * Shows the favorites list in a RecyclerView and opens a contact when a row is tapped.
 * onCreateView builds the list. When a host activity is present, it also sets the screen title,
 * clears the selection in the activity-scoped CFContactViewModel, and wires up an adapter and a
 * touch listener. A tap asks the view model to load that row's contact, logs an analytics event
 * and then pushes the contact view. onStart logs a screen view each time the fragment starts.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.adapter.CFContactStubAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.viewModel.CFContactViewModel

class CFFavoritesFragment : CCBaseFragment() {

    private var recyclerView: RecyclerView? = null
    private var adapter: CFContactStubAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.cf_frag_favorites, container, false)

        recyclerView = view.findViewById(R.id.rv)
        recyclerView?.layoutManager = LinearLayoutManager(ccHost)
        recyclerView?.itemAnimator = DefaultItemAnimator()

        // Without a host nothing below runs, so the list has no adapter, the title is not set and
        // taps do nothing.
        ccHost?.let{ host ->
            val title = host.getString(R.string.favorites)
            this.title = title

            // The view model is scoped to the host activity, so any other fragment of that
            // activity asking for this class gets the same instance.
            val contactModel = ViewModelProvider(host).get(CFContactViewModel::class.java)
            contactModel.clearSelected()

            ccHost?.let { activity ->
                adapter = CFContactStubAdapter(activity)
                recyclerView?.adapter = adapter
            }

            recyclerView?.addOnItemTouchListener(object : CFRecyclerItemClickListener(host, object : CFRecyclerItemClickListener.OnItemClickListener{
                override fun onItemClick(v: View, position: Int) {
                    // The row position is passed straight to the adapter. If the adapter or its
                    // object is null, obj is null, and the title logged below is then null too.
                    val obj = adapter?.getObject(position)
                    // A missing id still loads the contact with id 0
                    contactModel.getIndividual(obj?.id?.toLong() ?: 0L)
                    val bundle = Bundle()
                    bundle.putString(host.resources.getString(R.string.analytics_event_parameter_category), host.getString(R.string.analytics_event_select_fav))
                    bundle.putString(host.resources.getString(R.string.analytics_event_parameter_title), obj?.title)
                    host.customFirebaseEvent(host.resources.getString(R.string.analytics_event_contact_viewed), bundle)

                    // The cast requires the host to be an ACHostActivity. The contact load above
                    // is requested before this view is pushed.
                    val action = ACShowViewAction(host as ACHostActivity)
                    action.view = "CFContact"
                    action.mode = "push"
                    action.execute()
                }
            }) {})
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so returning to the fragment logs the screen again.
        ccHost?.let { host -> host.firebaseScreen(host.getString(R.string.analytics_screen_favorites)) }
    }


    companion object {
        const val TAG = "CFFavoritesFragment"
        const val VIEW_NAME = "CFFavorites"
    }
}
