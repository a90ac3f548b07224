/*
 * Fetches the insurance contact list for the account group on the first read of list, and holds
 * the user's current pick. load runs authorize and the GET in an AsyncTask, then publishes the
 * parsed list on the main thread. Within this class, selected and selectedIdx are set only by
 * clear.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.os.AsyncTask
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.velvetro.acframework.util.ACHttp
import com.velvetro.acframework.util.HttpResp
import com.velvetro.cfframework.model.CFInsurance

class CFInsuranceViewModel(application: Application) : CFAuthViewModel(application) {
    companion object {
        const val TAG = "CFInsuranceViewModel"
    }

    val queryUrl : String = "contact/insurance-list"
    val selected : MutableLiveData<CFInsurance> = MutableLiveData<CFInsurance>()
    /**
     * -1 means nothing is picked.
     */
    val selectedIdx : MutableLiveData<Int> = MutableLiveData<Int>()
    /**
     * The first read starts load; load is private and called only here, so the list is fetched
     * once per view model.
     */
    val list: MutableLiveData<List<CFInsurance>> by lazy {
        MutableLiveData<List<CFInsurance>>().also {
            load()
        }
    }

    init {
        clear()
    }

    fun clear() {
        selectedIdx.value = -1
        selected.value = CFInsurance()
    }

    private fun load() {
        object : AsyncTask<Void,Void,List<CFInsurance>>() {
            override fun doInBackground(vararg voids: Void): List<CFInsurance> {
                authorize() // get autz token
                val http = ACHttp( apiBaseUrl )

                val headers: Map<String,String> = mapOf(
                    "Accept" to "application/json",
                    "authorization" to "Bearer ${autz?.access_token}"
                )

                // Only the ac_group filter is sent; there is no paging.
                val resp = http.sendGet(queryUrl + "?ac_group=${acgroup}", headers)

                // A non-OK status yields an empty list, so observers still receive a value.
                return if ( resp.code == HttpResp.OK ) {
                    val rtn : MutableList<CFInsurance> = mutableListOf<CFInsurance>()
                    val json = resp.asJSONObject()

                    json.getJSONArray("data").also { contacts ->
                        for ( i in 0 until contacts.length()) {
                            rtn.add(CFInsurance(contacts.getJSONObject(i)))
                        }
                    }

                    // Returned as a read-only copy of the collected records.
                    rtn.toList()
                } else {
                    Log.e(TAG, "FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}")
                    listOf<CFInsurance>()
                }
            }

            override fun onPostExecute(insuranceList: List<CFInsurance>) {
                list.value = insuranceList
            }

        }.execute()
    }
}
