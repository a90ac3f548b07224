/*
 * Searches a contacts API with filters held in LiveData, pages through the results and loads a
 * single selected contact along with its picture. Each request runs in an AsyncTask:
 * `doInBackground` calls `authorize()`, reads the filter values and sends an authorized GET to
 * `apiBaseUrl`. `onPostExecute` then publishes the results on the main thread into `list`,
 * `count`, `page` and `pages`. The lazy `list`, `selected` and `image` properties each start a
 * load the first time they are read. Fetching a contact then chains into fetching its image.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.velvetro.acframework.util.ACHttp
import com.velvetro.acframework.util.HttpResp
import com.velvetro.cfframework.model.CFContact
import com.velvetro.cfframework.model.CFPagedList
import java.net.URL
import java.net.URLEncoder
import kotlin.math.ceil

class CFContactViewModel(application: Application) : CFAuthViewModel(application) {
    companion object {
        const val TAG = "CFContactViewModel"
        /**
         * Sent as the `limit` parameter and also used to work out `downloadCount`.
         */
        const val PAGE_SIZE = 25
    }

    val queryUrl = "contacts"
    val singleQueryUrl = "contact"

    val lat: MutableLiveData<String> = MutableLiveData()
    val lon: MutableLiveData<String> = MutableLiveData()
    val zip: MutableLiveData<String> = MutableLiveData()
    val specialty: MutableLiveData<String> = MutableLiveData()
    val insurance: MutableLiveData<Long> = MutableLiveData()
    val city: MutableLiveData<String> = MutableLiveData()
    val name: MutableLiveData<String> = MutableLiveData()
    val page: MutableLiveData<Int> = MutableLiveData()
    val count: MutableLiveData<Int> = MutableLiveData()
    /**
     * The highest page seen so far times PAGE_SIZE. It only grows until `clear` or `requery` sets
     * it back to 0.
     */
    val downloadCount: MutableLiveData<Int> = MutableLiveData()
    /**
     * Total page count from the last response. `getNextPage` stops requesting once `page` reaches
     * it.
     */
    var pages: Int = 0
    private var selectedId: Long = 0
    var searching: MutableLiveData<Boolean> = MutableLiveData()

    init {
        clear()
    }

    /**
     * Resets the filters and counters but not `list`, `pages` or the selection. `searching` is
     * left true until a load finishes.
     */
    fun clear() {
        lat.value = ""
        lon.value = ""
        zip.value = ""
        specialty.value = ""
        insurance.value = 0
        city.value = ""
        name.value = ""
        page.value = 0
        count.value = 0
        downloadCount.value = 0
        searching.value = true
    }

    /**
     * If `selected` has not been read yet, this first read runs `loadIndividual()` with id 0,
     * which only logs and returns.
     */
    fun clearSelected() {
        selected.value = CFContact()
        selectedId = 0
    }

    /**
     * The first read starts a load of page 0 with the current filters. The result replaces the
     * value later, on the main thread.
     */
    val list: MutableLiveData<MutableList<CFContact>> by lazy {
        MutableLiveData<MutableList<CFContact>>().also {
            loadList()
        }
    }

    /**
     * The first read calls `loadIndividual(0)`, which loads nothing, so this stays empty until
     * `getIndividual` is given a real id.
     */
    val selected: MutableLiveData<CFContact> by lazy {
        MutableLiveData<CFContact>().also {
            loadIndividual()
        }
    }

    fun getIndividual(id: Long) {
        loadIndividual(id)
    }

    /**
     * If `selected` has no image URL on first read, `loadImage` returns at once and this stays
     * empty until a contact is fetched.
     */
    val image: MutableLiveData<Bitmap> by lazy {
        MutableLiveData<Bitmap>().also {
            loadImage(selected.value?.image_url)
        }
    }

    /**
     * Restarts the search from page 0, so the new result replaces `list` instead of being appended
     * to it.
     */
    fun requery() {
        page.value = 0
        count.value = 0
        downloadCount.value = 0
        loadList()
    }

    fun getNextPage() {
        // For example, with page 2 of 4 pages this loads page 3. A null page is compared as 1, but
        // is then requested as page 0.
        if ((page.value ?: 1) < pages) {
            loadList(page.value?.plus(1) ?: 0)
        }
    }


    /**
     * A `loadPage` of 0 leaves out the `page` parameter, and the server's page number comes back
     * in the response.
     */
    private fun loadList(loadPage: Int = 0) {
        searching.value = true
        object : AsyncTask<Void, Void, CFPagedList<CFContact>>() {
            override fun doInBackground(vararg p0: Void?): CFPagedList<CFContact> {
                authorize()
                val client = ACHttp(apiBaseUrl)
                val headers = mapOf(
                    "Accept" to "application/json",
                    "authorization" to "Bearer ${autz?.access_token}"
                )
                var params = StringBuilder()
                // Filter values are URL encoded before they are appended.
                params.append(queryUrl).append("?ac_group=").append(acgroup).append("&limit=$PAGE_SIZE")
                if(loadPage != 0) {
                    Log.e(TAG, "loading page $loadPage")
                    params.append("&page=").append(loadPage)
                }
                // Location is sent only when both coordinates are set. One coordinate on its own
                // is ignored.
                if (!lat.value.isNullOrBlank() && !lon.value.isNullOrBlank()) {
                    params.append("&lat=").append(URLEncoder.encode(lat.value, "UTF-8")).append("&lon=").append(URLEncoder.encode(lon.value, "UTF-8"))
                }
                if (!zip.value.isNullOrBlank()) {
                    params.append("&zip=").append(URLEncoder.encode(zip.value, "UTF-8"))
                }
                if (!name.value.isNullOrBlank()) {
                    params.append("&search=").append(URLEncoder.encode(name.value, "UTF-8"))
                }
                if (!specialty.value.isNullOrBlank()) {
                    params.append("&allSpecialty=").append(URLEncoder.encode(specialty.value, "UTF-8"))
                }
                if (!city.value.isNullOrBlank()) {
                    params.append("&city=").append(URLEncoder.encode(city.value, "UTF-8"))
                }
                // An insurance value of 0 means no insurance filter.
                if ((insurance.value ?: 0) != 0.toLong()) {
                    params.append("&insurance=").append(insurance.value)
                }
                val http = client.sendGet(params.toString(), headers)

                // Any response other than OK gives an empty paged list, so the observers still
                // receive a result and `searching` is cleared.
                if (http.code == HttpResp.OK) {
                    val cfList = CFPagedList<CFContact>()
                    val e = http.asJSONObject()
                    val array = e.getJSONArray("data")
                    for (i in 0 until array.length()) {
                        cfList.list.add(CFContact(array.getJSONObject(i)))
                    }
                    cfList.count = e.getInt("count")
                    cfList.page = e.getInt("page")
                    cfList.limit = e.getInt("limit")
                    return cfList
                } else {
                    Log.e(
                        TAG,
                        "FAIL: ${http.code} : ${http.msg} : ${http.resp}"
                    )
                    return (CFPagedList<CFContact>())
                }
            }

            override fun onPostExecute(result: CFPagedList<CFContact>) {
                searching.value = false
                Log.e(TAG, "loadPage: $loadPage result.count: ${result.count} result.limit: ${result.limit} result.page: ${result.page}")
                // The first page replaces the list, later pages are appended to it
                if(loadPage < 2) {
                    // Both page 0 and page 1 replace the list.
                    list.value = result.list
                } else {
                    list.value?.addAll(result.list)
                    // `addAll` changes the list in place without notifying anyone. Assigning the
                    // same list again makes observers receive the update.
                    list.value = list.value
                }
                count.value = result.count
                page.value = result.page
                // For example, page 3 gives nc = 75. `downloadCount` rises to 75 only if it was
                // lower.
                val nc = (page.value ?: 0) * PAGE_SIZE
                if  (nc > (downloadCount.value ?: 0)) {
                    downloadCount.value = nc;
                }
                // For example, count 60 with limit 25 gives ceil(2.4) = 3 pages.
                pages = ceil(result.count.toDouble()/result.limit.toDouble()).toInt()
                Log.e(TAG, "pages: $pages, nc: $nc downloadCount.value: ${downloadCount.value}" )
            }
        }.execute()
    }

    /**
     * An id of 0 stands for no contact. It clears `selectedId` and makes no request.
     */
    private fun loadIndividual(id: Long = 0) {
        if (id == 0L) {
            Log.w(TAG, "Attempt to load contact 0")
            selectedId = 0
            return
        }
        object : AsyncTask<Void, Void, CFContact>() {
            override fun doInBackground(vararg p0: Void?): CFContact {
                authorize()
                val client = ACHttp(apiBaseUrl)
                val headers = mapOf(
                    "Accept" to "application/json",
                    "authorization" to "Bearer ${autz?.access_token}"
                )
                val http = client.sendGet("$singleQueryUrl/$id", headers)

                if (http.code == HttpResp.OK) {
                    // The contact is read from the `data` object of the response. A failure gives
                    // an empty `CFContact` instead.
                    val e = http.asJSONObject().getJSONObject("data")
                    return CFContact(e)
                } else {
                    Log.e(
                        TAG,
                        "FAIL: ${http.code} : ${http.msg} : ${http.resp}"
                    )
                    return CFContact()
                }
            }

            override fun onPostExecute(result: CFContact) {
                selected.value = result
                // The image is requested only after the contact has arrived, because its URL comes
                // from the result.
                loadImage(result.image_url)
                selectedId = result.id
            }
        }.execute()
    }

    private fun loadImage(urlString: String?) {
        // If the URL is blank, `image` keeps whatever bitmap it held before.
        if (urlString.isNullOrBlank()) {
            Log.w(TAG, "Attempt to load empty image url")
            return
        }
        object : AsyncTask<Void, Void, Bitmap?>() {
            override fun doInBackground(vararg p0: Void?): Bitmap? {
                try {
                    val url = URL(urlString)
                    var bmp: Bitmap?
                    val connection = url.openConnection()
                    val inputStream = connection.getInputStream()
                    bmp = BitmapFactory.decodeStream(inputStream)
                    return bmp
                } catch (e: Exception) {
                    Log.e(TAG, "Image load failed: ${e.message}")
                    return null
                }
            }

            override fun onPostExecute(result: Bitmap?) {
                if (result != null) {
                    image.value = result
                }
            }
        }.execute()
    }
}
