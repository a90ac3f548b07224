/*
 * Holds a list of specialties and the current selection, fetching the list once over authorized
 * HTTP the first time it is read. Reading list runs its lazy initializer, which starts load(). Its
 * background step authorizes, sends a GET for the current acgroup and parses the response's data
 * array. onPostExecute then publishes the result on the main thread. selected and selectedIdx are
 * separate LiveData that clear() resets together.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.os.AsyncTask
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.velvetro.acframework.util.ACHttp
import com.velvetro.acframework.util.HttpResp
import com.velvetro.cfframework.model.CFSpecialty
import org.json.JSONException

class CFSpecialtyViewModel @Throws(JSONException::class) constructor(application: Application): CFAuthViewModel(application) {
    val queryUrl = "contact/specialty-list"

    val selected: MutableLiveData<CFSpecialty> = MutableLiveData()
    val selectedIdx: MutableLiveData<Int> = MutableLiveData()

    /**
     * A failed request also publishes an empty list, so observers cannot tell a failure apart from
     * having no specialties.
     */
    val list: MutableLiveData<List<CFSpecialty>> by lazy {
        MutableLiveData<List<CFSpecialty>>().also {
            load()
        }
    }

    init {
        clear()
    }

    fun clear() {
        // -1 marks that nothing is selected.
        selectedIdx.value = -1
        selected.value = CFSpecialty()
    }

    private fun load() {
        object : AsyncTask<Void, Void, List<CFSpecialty>>() {
            override fun doInBackground(vararg params: Void?): List<CFSpecialty> {
                var rv: List<CFSpecialty> = listOf()

                authorize()

                val http = ACHttp(this@CFSpecialtyViewModel.apiBaseUrl)

                val headers: Map<String, String> = mapOf("Accept" to "application/json",
                        "authorization" to "Bearer ${this@CFSpecialtyViewModel.autz?.access_token}")

                // The path is relative to apiBaseUrl; for example, acgroup 3 gives
                // contact/specialty-list?ac_group=3.
                val resp = http.sendGet("$queryUrl?ac_group=$acgroup", headers)

                if (resp.code == HttpResp.OK) {
                    val arr = resp.asJSONObject().getJSONArray("data")
                    val mutableList = mutableListOf<CFSpecialty>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        mutableList.add(CFSpecialty(obj))
                    }

                    rv = mutableList.toList()
                } else {
                    // Only logged, so rv stays the empty list.
                    Log.e(TAG, "FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}")
                }

                return rv
            }

            override fun onPostExecute(result: List<CFSpecialty>) {
                list.value = result
            }
        }.execute()
    }

    companion object {
        const val TAG: String = "CFSpecialtyViewModel"
    }
}
