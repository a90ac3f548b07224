/*
 * Fetches cities for the configured acgroup on a background AsyncTask, publishes them through
 * LiveData, and holds the selected city and its index. The fetch starts only when list is first
 * read. Until a selection is made, or after clear(), the index is -1 and the city is an empty
 * CFCity.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.os.AsyncTask
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.velvetro.acframework.util.ACHttp
import com.velvetro.acframework.util.HttpResp
import com.velvetro.cfframework.model.CFCity

// We get a city list from the server, and keep a copy of the selected one:
class CFCityViewModel(application: Application): CFAuthViewModel(application) {
    val queryUrl = "facility/city-list"
    val selected: MutableLiveData<CFCity> = MutableLiveData()
    val selectedIdx: MutableLiveData<Int> = MutableLiveData()
    // The city list is fetched on first access:
    val list: MutableLiveData<List<CFCity>> by lazy { MutableLiveData<List<CFCity>>().also { load() } }

    init {
        clear()
    }

    fun clear() {
        selectedIdx.value = -1
        selected.value = CFCity()
    }

    private fun load() {
        object : AsyncTask<Void, Void, List<CFCity>>() {
            override fun doInBackground(vararg p0: Void?): List<CFCity> {
                // Runs on the worker thread before autz is read for the bearer header.
                authorize()
                val http = ACHttp(apiBaseUrl)
                val headers = mapOf("Accept" to "application/json",
                    "authorization" to "Bearer ${autz?.access_token}",
                    )
                // With acgroup "A1" this requests facility/city-list?ac_group=A1 relative to
                // apiBaseUrl.
                val url = queryUrl + "?ac_group=" + acgroup

                val resp = http.sendGet(url, headers)
                var list = emptyList<CFCity>()
                if (resp.code == HttpResp.OK) {
                    val cl = mutableListOf<CFCity>()
                    val jo = resp.asJSONObject()
                    // The "data" array is read as strings, and blank entries are skipped, so ["X",
                    // " "] yields one city.
                    val ja = jo.getJSONArray("data")
                    val len = ja.length()
                    for (idx in 0 until len) {
                        val str = ja.getString(idx)
                        if (str.isNotBlank()) {
                            cl.add(CFCity(str))
                        }
                    }
                    list = cl.toList()
                } else {
                    // A non-OK status still returns the empty list, so observers receive an empty
                    // list.
                    Log.e(TAG, "FAIL: " + resp.code + " : " + resp.msg + " : " + resp.resp)
                }
                return list
            }

            override fun onPostExecute(result: List<CFCity>) {
                // Runs on the main thread, so value can be set directly.
                list.value = result
            }
        }.execute()
    }

    companion object {
        const val TAG = "CFCityViewModel"
    }
}
