/*
 * Runs a paged, filterable facility search and a single-facility detail view with its picture, all
 * fetched by authorized HTTP GETs. The filter LiveData fields feed loadList. Its AsyncTask builds
 * the query off the main thread, and its onPostExecute publishes the list, the paging totals and
 * the searching flag on the main thread. Selecting a record runs getIndividual, then
 * loadIndividual, then loadImage, so the picture is requested for the facility just published. The
 * list and selected holders start their first load only when first read, through lazy.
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
import com.velvetro.cfframework.model.CFFacility
import com.velvetro.cfframework.model.CFPagedList

import java.io.IOException
import java.net.URL
import java.net.URLEncoder

import kotlin.math.ceil

class CFFacilityViewModel(application: Application) : CFAuthViewModel(application) {
    companion object {
        const val TAG = "CFFacilityViewModel"
    }

    val queryUrl: String = "facilities"                      // list url
    val singleQueryUrl: String = "facility"     // one record for details

    /**
     * Search filters. Blank values are left out of the query, and lat and lon are sent only as a
     * pair, when both are non-blank.
     */
    val lat: MutableLiveData<String> = MutableLiveData<String>()
    val lon: MutableLiveData<String> = MutableLiveData<String>()
    val zip: MutableLiveData<String> = MutableLiveData<String>()
    val city: MutableLiveData<String> = MutableLiveData<String>()
    val name: MutableLiveData<String> = MutableLiveData<String>()
    val type : MutableLiveData<String> = MutableLiveData<String>()

    val page: MutableLiveData<Int> = MutableLiveData<Int>()  //current page
    /**
     * Total page count, ceil(count / limit) from the last response. It stays 0 until the first
     * list result arrives, so getNextPage does nothing before then.
     */
    var pages: Int = 0

    /**
     * Total matching records reported by the server, not the number held in list.
     */
    val count: MutableLiveData<Int> = MutableLiveData<Int>()
    /**
     * Highest page * 25 seen so far; it only grows, so a later requery that returns page 1 keeps
     * the larger value until clear resets it.
     */
    val downloadCount: MutableLiveData<Int> = MutableLiveData<Int>()


    /**
     * True from the start of each list load until its onPostExecute runs, including after a failed
     * request.
     */
    var searching : MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    /**
     * Reading list the first time starts loadList for page 0; later loads go through requery or
     * getNextPage.
     */
    val list: MutableLiveData<List<CFFacility>> by lazy {
        MutableLiveData<List<CFFacility>>().also {
            loadList()
        }
    }

    /**
     * Set when a detail result arrives, and reset to 0 when a load for id 0 is attempted.
     */
    private var selectedId: Long = 0
    /**
     * The first read calls loadIndividual with id 0, which only logs, so selected stays empty
     * until getIndividual is called.
     */
    val selected: MutableLiveData<CFFacility> by lazy {
        MutableLiveData<CFFacility>().also {
            loadIndividual()
        }
    }
    /**
     * The first read uses the current selected facility's image_url, and reading selected here
     * also starts its lazy init if it was not yet read.
     */
    val image: MutableLiveData<Bitmap> by lazy {
        MutableLiveData<Bitmap>().also {
            loadImage(selected.value?.image_url)
        }
    }

    /**
     * Everything starts blank and searching starts true, so observers see a busy state before the
     * first list result.
     */
    init {
        lat.value = ""
        lon.value = ""
        zip.value = ""
        city.value = ""
        name.value = ""
        type.value = ""

        page.value = 0
        count.value = 0
        downloadCount.value = 0

        searching.value = true
    }

    /**
     * Resets the filters and paging but does not fetch; call requery afterwards to reload with the
     * cleared filters.
     */
    fun clear() {
        lat.value = ""
        lon.value = ""
        zip.value = ""
        city.value = ""
        name.value = ""

        page.value = 0
        count.value = 0
        downloadCount.value = 0
        searching.value = true
    }

    /**
     * distance is copied onto the loaded facility in onPostExecute, overwriting its field even
     * when null.
     */
    fun getIndividual(id : Long, distance : String? = null ) {
        loadIndividual(id, distance)
    }

    /**
     * Page 0 sends no page parameter and, being below 2, replaces the list instead of appending to
     * it.
     */
    fun requery() {
        loadList() // reload first page
    }

    fun getNextPage( ) {
        // A null page counts as 1. Example: page 2 with pages 3 loads page 3; at page 3 nothing
        // happens.
        if ((page.value?:1) < pages ) {
            loadList( page.value?.plus(1)?:0 )
        }
    }

    // load a list of records from server and set into the live data instance
    private fun loadList(loadPage : Int = 0) {
        searching.value = true

        // break out into a separate thread
        object : AsyncTask<Void,Void, CFPagedList<CFFacility>>() {
            /**
             * authorize must finish before the headers are built, because its token goes into the
             * Bearer header.
             */
            override fun doInBackground(vararg voids: Void): CFPagedList<CFFacility> {
                authorize() // get autz token
                val http = ACHttp( apiBaseUrl )

                val headers: Map<String,String> = mapOf(
                    "Accept" to "application/json",
                    "authorization" to "Bearer ${autz?.access_token}"
                )

                val endpoint: StringBuilder = java.lang.StringBuilder()
                // Example: with acgroup 7, a city filter of "New York" and page 2, the endpoint
                // becomes facilities?ac_group=7&limit=25&page=2&city=New+York.
                endpoint.append("${queryUrl}?ac_group=${acgroup}&limit=25") // only return 25 at a time
                if ( loadPage != 0 ) {    // if a page number was passed in in the call
                    endpoint.append("&page=${loadPage}")
                }

                // add search parameters, if any.
                if ( lat.value?.isNotBlank() == true && lon.value?.isNotBlank() == true) {
                    endpoint.append("&lat=${URLEncoder.encode(lat.value.orEmpty(), "UTF-8")}&lon=${URLEncoder.encode(lon.value.orEmpty(), "UTF-8")}")
                }
                if ( zip.value?.isNotBlank() == true )  endpoint.append("&zip=${URLEncoder.encode(zip.value.orEmpty(), "UTF-8")}")
                if ( city.value?.isNotBlank() == true ) endpoint.append("&city=${URLEncoder.encode(city.value.orEmpty(), "UTF-8")}")
                if ( name.value?.isNotBlank() == true ) endpoint.append("&search=${URLEncoder.encode(name.value.orEmpty(), "UTF-8")}")
                if ( type.value?.isNotBlank() == true ) endpoint.append("&type=${URLEncoder.encode(type.value.orEmpty(), "UTF-8")}")

                // Filter values are URL encoded before being appended.
                val resp = http.sendGet(endpoint.toString(), headers)

                // A non-OK status returns an empty paged list, so onPostExecute still runs, clears
                // searching and, on a first page, empties the list.
                val result =
                    if ( resp.code == HttpResp.OK ) {
                        val rtn = CFPagedList<CFFacility>()
                        val json = resp.asJSONObject()

                        json.getJSONArray("data").also { facilities ->
                            for ( i in 0 until facilities.length()) {
                                rtn.list.add(CFFacility(facilities.getJSONObject(i)))
                            }
                        }

                        // These totals drive count, page and pages in onPostExecute.
                        rtn.count = json.getInt("count")
                        rtn.page = json.getInt("page")
                        rtn.limit = json.getInt("limit")

                        rtn
                    } else {
                        Log.e(TAG, "FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}")
                        CFPagedList<CFFacility>()
                    }

                return result
            }

            override fun onPostExecute(pagedList: CFPagedList<CFFacility>) {
                // The first page (0 or 1) replaces the list, which also clears earlier results
                // after a new search.
                if ( loadPage < 2 ) {    // is this first page
                    list.value = pagedList.list
                } else {    // nope, add the records to the list
                    (list.value as MutableList<CFFacility>?)?.addAll(pagedList.list)
                    // Reassigning the same list object fires observers, because the in-place
                    // addAll alone notifies no one.
                    list.value = list.value   // force value changed event
                }
                count.value = pagedList.count
                page.value = pagedList.page

                // Example: page 3 gives 75 even if the last page holds fewer rows.
                val lc = (page.value ?: 0) * 25  // records downloaded so far
                if ( lc > (downloadCount.value?:0)) {
                    downloadCount.value = lc
                }

                // Example: count 60 and limit 25 give ceil(2.4) = 3.
                pages = ceil(pagedList.count.toDouble()/pagedList.limit.toDouble()).toInt()

                searching.value = false
            }

        }.execute()
    }

    // load just one record from the server by its id
    private fun loadIndividual( id: Long = 0, distance: String? = null ) {
        // An id of 0 skips the request and leaves selected unchanged.
        if ( id != 0L ) {
            object : AsyncTask<Void, Void, CFFacility>() {
                override fun doInBackground(vararg voids: Void): CFFacility {
                    authorize() // get autz token
                    val http = ACHttp(apiBaseUrl)

                    val headers: Map<String, String> = mapOf(
                        "Accept" to "application/json",
                        "authorization" to "Bearer ${autz?.access_token}"
                    )


                    val resp = http.sendGet("${singleQueryUrl}/${id}", headers)

                    return if (resp.code == HttpResp.OK) {
                        // The single record sits under the data key of the response object.
                        CFFacility(resp.asJSONObject().getJSONObject("data"))
                    } else {
                        Log.e(
                            TAG,
                            "FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}"
                        )
                        // A failed fetch still publishes an empty CFFacility to selected.
                        CFFacility()
                    }
                }

                /**
                 * Runs on the main thread; the image load starts from here so that it uses the
                 * image_url of the facility just published.
                 */
                override fun onPostExecute(facility: CFFacility) {
                    facility.distance = distance
                    selected.value = facility

                    // load image right after setting the selected facility
                    loadImage(facility.image_url)

                    // remember this
                    selectedId = facility.id
                }

            }.execute()
        } else {
            Log.w(TAG,"Attempt to load facility 0")
            selectedId = 0
        }
    }

    // load the facility image from its url
    private fun loadImage(urlString: String?) {
        // A null or blank url is logged and the fetch is skipped, leaving image as it was.
        if (urlString?.isNotBlank() == true) {
            object : AsyncTask<Void, Void, Bitmap?>() {
                override fun doInBackground(vararg voids: Void): Bitmap? {
                    return try {
                        val url = URL(urlString)
                        val conn = url.openConnection()
                        val inputStream = conn.getInputStream()

                        // use closes the stream even if decoding throws; decodeStream returns null
                        // for data it cannot decode.
                        inputStream.use { BitmapFactory.decodeStream(it) }
                    } catch (e: IOException) {
                        // Only IOException is caught here, and it turns into a null result.
                        Log.e(TAG, "Image load failed: ${e.message}")
                        null
                    }
                }

                override fun onPostExecute(bitmap: Bitmap?) {
                    // A null bitmap keeps the previous image instead of clearing it.
                    if (bitmap != null) {
                        image.value = bitmap
                    }
                }

            }.execute()
        } else {
            Log.w(TAG,"Attempt to load empty image url")
        }
    }

}
