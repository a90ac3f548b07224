/*
 * Shows insurance choices in a lookup dialog and passes the user's pick back through a
 * CFInsuranceViewModel shared with the host activity. onAttach keeps the host only if it is a
 * CCHostActivity. onCreateView sets up the title, adapter and buttons only when that host is set,
 * and otherwise returns the bare layout. The model's list fills the adapter and hides the progress
 * bar, and a row tap or cancel writes selectedIdx and selected before dismissing.
 */
package com.velvetro.cfframework.view.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.adapter.CFInsuranceAdapter
import com.velvetro.cfframework.model.CFInsurance
import com.velvetro.cfframework.viewModel.CFInsuranceViewModel

class InsuranceDialog : DialogFragment() {
    companion object {
        private const val TAG = "InsuranceDialog"
    }

    /**
     * Assigned only inside the host block of onCreateView, so it stays uninitialized when no
     * CCHostActivity was attached.
     */
    lateinit var adapter: CFInsuranceAdapter
    var ccHost: CCHostActivity? = null
    var progressBar: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.cf_dialog_lookup, container, false)

        ccHost?.let { ccHost ->
            val title = view.findViewById<TextView>(R.id.title)
            title.text = ccHost.getString(R.string.insurance)
            progressBar = view.findViewById(R.id.progress_bar)
            val listView = view.findViewById<ListView>(R.id.list_view)
            adapter = CFInsuranceAdapter(inflater)
            listView.adapter = adapter

            // Scoped to the activity, so whoever opened the dialog reads this same instance and
            // the choice outlives the dialog.
            val model = ViewModelProvider(ccHost).get(CFInsuranceViewModel::class.java)

            model.list.observe(viewLifecycleOwner, Observer {
                adapter.updateList(it)
                progressBar?.visibility = View.GONE
            })

            listView.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    model.selectedIdx.value = position
                    // If the list has no value yet, an empty CFInsurance is stored instead.
                    model.selected.value = model.list.value?.get(position) ?: CFInsurance()
                    this.dismiss()
                }

            val btnCancel = view.findViewById<TextView>(R.id.btn_cancel)
            btnCancel.setOnClickListener {
                // Cancel resets the choice to index 0 and an empty CFInsurance rather than keeping
                // the previous selection.
                model.selectedIdx.value = 0
                model.selected.value = CFInsurance()
                this.dismiss()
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
