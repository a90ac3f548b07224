/*
 * Lets the user pick a city from the list held in the activity-scoped CFCityViewModel. The list is
 * observed for the life of the view, filling the adapter and hiding the progress bar. Tapping a
 * row writes its index and city back to the model, and cancelling resets both; either path closes
 * the dialog.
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
import com.velvetro.cfframework.adapter.CFCityAdapter
import com.velvetro.cfframework.model.CFCity
import com.velvetro.cfframework.viewModel.CFCityViewModel

class CityDialog : DialogFragment() {
    /**
     * This is set in onAttach only when the context is a CCHostActivity. While it is null,
     * onCreateView returns the bare layout with no adapter or handlers.
     */
    var ccHost: CCHostActivity? = null
    var progressBar: ProgressBar? = null
    lateinit var adapter: CFCityAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view: View = inflater.inflate(R.layout.cf_dialog_lookup, container, false)

        ccHost?.let { host ->
            val title = view.findViewById<TextView>(R.id.title)
            title.text = host.getString(R.string.city)

            progressBar = view.findViewById(R.id.progress_bar)

            val listView = view.findViewById<ListView>(R.id.list_view)

            adapter = CFCityAdapter(inflater)
            listView.adapter = adapter

            val model = ViewModelProvider(host).get(CFCityViewModel::class.java)

            // LiveData delivers its current value once the observer becomes active, so a list that
            // is already loaded hides the spinner at once.
            model.list.observe(viewLifecycleOwner, Observer<List<CFCity>>{ list ->
                adapter.updateList(list)
                progressBar?.visibility = View.GONE
            })

            listView.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    model.selectedIdx.value = position
                    model.selected.value = model.list.value?.get(position) ?: CFCity()
                    dismiss()
                }

            val btnCancel = view.findViewById<TextView>(R.id.btn_cancel)
            btnCancel.setOnClickListener {
                // Cancelling writes 0 and an empty CFCity rather than leaving the previous choice
                // in place.
                model.selectedIdx.value = 0
                model.selected.value = CFCity()
                dismiss()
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

    companion object {
        private val TAG = "SpecialtyDialog"
    }

}
