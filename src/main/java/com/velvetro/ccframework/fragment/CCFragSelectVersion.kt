/*
 * Lists the API version rows supplied by the host's content provider and lets the user switch to
 * one of them. Picking a row that is not already selected stores that row's version status under
 * CCAPIVer in the HostActivity shared preferences. It then recreates the host so the new value is
 * picked up. When ccHost is null, nothing is wired. When the provider or its rows are null, the
 * adapter is still attached but has no rows.
 */
package com.velvetro.ccframework.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.CCVersionPickerAdapter
import com.velvetro.ccframework.ccapi.model.data.VersionRow
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView

class CCFragSelectVersion : CCBaseFragment() {
    private var adapter: CCVersionPickerAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view =
            inflater.inflate(com.velvetro.ccframework.R.layout.ac_frag_select_version, container, false)
        val list = view.findViewById<ExpandableHeightListView>(com.velvetro.ccframework.R.id.list)

        val host = ccHost
        if (host != null) {
            val title = host.getString(com.velvetro.ccframework.R.string.title_versions)
            this.title = title
            adapter = CCVersionPickerAdapter(host as ACHostActivity)
            val provider = host.apiContentProvider
            if (provider != null) {
                val data = provider.getApiVersionRows()
                if (data != null) {
                    adapter?.setRowValues(data)
                }
            }
            list.adapter = adapter
            list.isExpanded = true
            list.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->
                val rowData = adapter?.getRowData(position)
                val row = rowData?.`object` as VersionRow?
                if (row != null) {
                    // Tapping the version that is already selected does nothing, which avoids a
                    // needless restart.
                    if (!row.isSelected) {
                        val ver = row.version.status
                        saveSelection(ver)

                        // Restart the host so the newly selected API version takes effect
                        host.recreate()
                    }
                }
            }
        }
        return view
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the recreated host in the same process reads the new value; a null selection is stored as
     * given.
     */
    private fun saveSelection(selection: String?) {
        val host = ccHost
        if (host != null) {
            val prefs = host.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
            if (prefs != null) {
                val ed = prefs.edit()
                if (ed != null) {
                    ed.putString("CCAPIVer", selection)
                    ed.apply()
                }
            }
        }
    }
}
