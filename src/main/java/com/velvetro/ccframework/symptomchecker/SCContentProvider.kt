/*
 * Serves locale-specific symptom checker content (topics, special topics, images, dosages, first
 * aid, parent advice and body areas) by reading JSON files under SC_BASE_DIR for the working
 * locale and turning them into SC model objects or CCRowData rows for lists. Construction at once
 * starts a background index request signed with an HMAC-SHA256 token. When that request reports a
 * newer timestamp, the locale is saved through the host and the cached lists are emptied. Most
 * public getters refill the list fields they read through the private fill methods, and some
 * return those fields themselves, so callers share lists that are replaced in place.
 * getBodyAreaTopicList reads pedTitles or adultTitles without refilling them, so getPedTitles or
 * getAdultTitles must run first for it to find any rows.
 */
package com.velvetro.ccframework.symptomchecker

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.util.Base64
import android.util.Log
import android.widget.ImageView
import androidx.collection.LruCache
import com.velvetro.acframework.asset.buildBasePath
import com.velvetro.acframework.asset.buildFilePath
import com.velvetro.acframework.asset.getFileString
import com.velvetro.acframework.asset.setDrawable
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.ccapi.model.data.AppLocale
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIIconDef
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.ccapi.model.view.CCAPISection
import com.velvetro.ccframework.ccapi.model.view.CCAPIValue
import com.velvetro.ccframework.symptomchecker.data.content.SCBodyAreaList
import com.velvetro.ccframework.symptomchecker.data.content.SCCategoryIndex
import com.velvetro.ccframework.symptomchecker.data.content.SCDosage
import com.velvetro.ccframework.symptomchecker.data.content.SCFirstAid
import com.velvetro.ccframework.symptomchecker.data.content.SCImage
import com.velvetro.ccframework.symptomchecker.data.content.SCPAMTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCPAMTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCSupplemental
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.scapi.SCIndexAsyncTask
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Date
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * host provides the Context for files, assets, resources and colors, and receives the saved
 * locale; workingLocale supplies the folder names, keys, URLs and stored timestamp.
 */
class SCContentProvider(workingLocale: AppLocale, private val host: CCHostActivity) {
    /**
     * File reads look this up on every call, so reassigning it changes the folder of later
     * lookups; the index request started in init has already used the earlier value.
     */
    internal var workingLocale = workingLocale
    /**
     * Parsed title tables, filled by fillTitles and sorted by title; getBodyAreaTopicList searches
     * them.
     */
    private val adultTitles: MutableList<SCTitle> = ArrayList()
    private val pedTitles: MutableList<SCTitle> = ArrayList()
    /**
     * Row lists handed out by getAdultTitles and getPedTitles; each call empties and refills the
     * same instance.
     */
    private val adultTitleRows: MutableList<CCRowData> = ArrayList()
    private val pedTitleRows: MutableList<CCRowData> = ArrayList()
    /**
     * Pediatric dosages; adult dosages are kept separately in adultDosages.
     */
    private val dosages: MutableList<SCDosage> = ArrayList()
    private val adultDosages: MutableList<SCDosage> = ArrayList()
    private val firstAids: MutableList<SCFirstAid> = ArrayList()
    private val pamTitles: MutableList<SCPAMTitle> = ArrayList()
    private val pamRows: MutableList<CCRowData> = ArrayList()
    /**
     * Starts at the locale's stored timestamp; it is sent in the request path and raised only when
     * the index task reports a larger value.
     */
    private var currTimeStamp: Long = this.workingLocale.timestamp
    /**
     * Holds the index task so its finish listener can be attached before it is executed.
     */
    private var iat: SCIndexAsyncTask? = null
    private val memCache: LruCache<String, Bitmap>

    init {
        // The request is sent before the cache is built; requestUpdate does not touch memCache.
        requestUpdate()
        val am = host.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memClass = am.memoryClass
        // memoryClass is the per-app heap class in megabytes, so for example 64 gives a cache size
        // of 32.
        val cacheSize = memClass / 2

        memCache = LruCache(cacheSize)
    }

    fun getCategoryIndex(): SCCategoryIndex? {
        var retVal: SCCategoryIndex? = null
        try {
            // category1.json must hold a top-level array; a missing file or a top-level object
            // yields null, and malformed JSON is logged and also yields null.
            retVal = getJSONArray("category1.json")?.let { SCCategoryIndex(it) }
        } catch (ex: JSONException) {
            Log.e(TAG, "getCategoryIndex(): " + ex.message)
        }

        return retVal
    }

    private fun getJSONObject(fileName: String): JSONObject? {
        val theJson = getFileContents(fileName)
        if (theJson == null) {
            Log.e(TAG, "getJSONObject($fileName): getFileContents returned a null value")
            return null
        }
        // nextValue reads only the first JSON value; malformed text throws JSONException, which
        // the public callers catch and log.
        val tokener = JSONTokener(theJson)
        val temp = tokener.nextValue()
        // A file whose top-level value is an array, string or number gives null, so callers cannot
        // tell it apart from a missing file.
        return if (temp is JSONObject) temp else null
    }

    private fun getJSONArray(fileName: String): JSONArray? {
        val theJson = getFileContents(fileName)
        if (theJson == null) {
            Log.e(TAG, "getJSONArray($fileName): getFileContents returned a null value")
            return null
        }
        val tokener = JSONTokener(theJson)
        val temp = tokener.nextValue()
        return if (temp is JSONArray) temp else null
    }

    private fun getFileContents(fileName: String): String? {
        // A null ccapi_locale is passed as an empty locale string rather than as en-US.
        return getFileString(host, SC_BASE_DIR, fileName, workingLocale.ccapi_locale ?: "")
    }

    private fun requestUpdate() {
        // Whole seconds since the epoch; for example 12345678 ms gives "12345". The same string is
        // signed and also sent as the timestamp parameter.
        val TIME_SECS = (Date().time / 1000).toString()  //fetches time now in seconds
        val APIPRODUCTCODE = host.getString(R.string.app_code)  //from resources
        // Request path layout: the URI part depends on the scapi locale, and the token part adds
        // platform, app code, API version and the last known content timestamp.
        val URI_PATH = "datarepo/2.0/" + workingLocale.scapi_locale + "/"
        val TOKEN_PATH = "android/" + APIPRODUCTCODE + "/" + workingLocale.scapi_ver + "/" + currTimeStamp
        // The signed text is the public key, the full path and the seconds value joined by "|";
        // the server has to rebuild exactly this string to check the token.
        val TOKEN_STRING = workingLocale.pub_key + "|" + URI_PATH + TOKEN_PATH + "|" + TIME_SECS
        var token = ""
        Log.i(TAG, "requestUpdate():: currTimestamp=" + currTimeStamp)

        run {
            // run only scopes the task setup; the listener has to be attached before
            // executeOnExecutor at the end of this method.
            iat = SCIndexAsyncTask(host, workingLocale.ccapi_locale?:"")
            iat?.setFinishedItem(object : SCIndexAsyncTask.IIdxTaskFinished {
                override fun allDone(msg: String) {
                    // The task reports the server's content timestamp as text; it is parsed to a
                    // Long for comparison.
                    val newTs = msg.toLong()
                    // Only a strictly newer timestamp is stored in the locale, saved through the
                    // host and followed by clearing the cached lists; an equal or older one
                    // changes nothing.
                    if (currTimeStamp < newTs) {
                        currTimeStamp = newTs
                        workingLocale.timestamp = currTimeStamp
                        host.saveWorkingLocale(workingLocale)
                        clear()
                    }
                }
            })
        }

        try {
            val sha256_HMAC = Mac.getInstance("HmacSHA256")
            // A null mac_key gives a null key array, which makes SecretKeySpec throw; the catch
            // below then leaves the token empty.
            val secret_key = workingLocale.mac_key?.toByteArray(charset("UTF-8"))
            val token_string = TOKEN_STRING.toByteArray(charset("UTF-8"))
            sha256_HMAC.init(SecretKeySpec(secret_key, "HmacSHA256"))
            val hash = sha256_HMAC.doFinal(token_string)
            // NO_WRAP keeps the Base64 text on one line, and URL encoding turns characters such as
            // + / = into escapes so the token is safe as a query value.
            token = String(Base64.encode(hash, Base64.NO_WRAP))
            token = URLEncoder.encode(token, StandardCharsets.UTF_8.toString())
        } catch (ex: Exception) {
            Log.e(TAG, "requestUpdate(): error='" + ex.message + "'")
        }

        // Final URL: base_url, then the two path parts, then the token, the public key and the
        // same seconds value that was signed.
        val url = (workingLocale.base_url + URI_PATH + TOKEN_PATH + "?token=" + token
                + "&key=" + workingLocale.pub_key + "&timestamp=" + TIME_SECS)

        Log.i(TAG, "requestUpdate(): url=$url")
        // The thread-pool executor lets this task run alongside other AsyncTasks; the url and the
        // seconds string are its two parameters.
        iat?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, TIME_SECS)
    }

    fun getHomunculus(type: String): String? {
        // Templates come from HOMUNC_DIR as <type>.mustache and, unlike the content files, are
        // read without a locale argument.
        val fPath = "$type.mustache"
        return getFileString(host, HOMUNC_DIR, fPath)
    }

    fun getLocalDrawableURL(fileName: String): String {
        val lang = workingLocale.ccapi_locale ?: "en-US"
        var fullPath = fileName
        // Tries the working locale first, then en-US; if both throw, the bare fileName is returned
        // unchanged, for example "x.png" stays "x.png".
        try {
            fullPath = getLocalDrawableURL(fileName, lang)
        } catch (ex: Exception) {
            try {
                Log.i(TAG, "Drawable not found $fileName for $lang trying default...")
                fullPath = getLocalDrawableURL(fileName, "en-US")
            } catch (exx: Exception) {
                Log.e(TAG, "Drawable not found $fileName for lang $lang OR default")
            }

        }

        return fullPath
    }

    /**
     * Returns the base URL of the directory holding the given file, preferring downloaded
     * files over bundled assets.
     * @param fileName - the file to look up
     * @param lang - the language to use for path, each locale has its own translations
     * @return the directory URL, for use as the base of an HTML <img> src attribute.
     * @throws IOException if the file is found neither in the files dir nor in the assets.
     */
    @Throws(IOException::class)
    fun getLocalDrawableURL(fileName: String, lang: String): String {
        // fPath is the asset path of the file itself; basePath is the locale directory with a
        // trailing slash that this method returns.
        val fPath = buildFilePath(SC_BASE_DIR, fileName, lang)
        val basePath = buildBasePath(SC_BASE_DIR, lang)+"/"

        var fullPath = ""
        try {
            // The directory under filesDir is assigned before the check so it is returned when the
            // file opens; a missing file makes FileInputStream throw, and the catch switches to
            // assets.
            fullPath = host.filesDir.toString() + "/" + basePath
            val imgFile = File(host.filesDir.toString() + "/" + basePath,fileName)
            FileInputStream(imgFile).close() //just to see if it will throw exception
            Log.d(TAG, "getLocalDrawableURL(): <<< FILES >>> $fileName = $fullPath")
        } catch (ex: Exception) {
            // Opening the asset is only an existence check; if it also fails, its IOException
            // leaves this method, which the two-argument overload declares.
            host.assets.open(fPath).close()  //just to see if it will throw exception
            // The asset branch returns a WebView-style android_asset URL for the locale directory,
            // not for the file.
            fullPath = "File:///android_asset/" + basePath
            Log.d(TAG, "getLocalDrawableURL(): <<< ASSETS >>> $fileName = $fullPath")
        }

        return fullPath
    }

    fun setRoundedApiDrawable(fileName: String, iv: ImageView): Boolean {
        val lang = workingLocale.ccapi_locale ?: "en-US"
        // The en-US attempt runs only when the locale attempt returns false; when the locale
        // already is en-US the same lookup is simply repeated.
        return setRoundedApiDrawable(fileName, iv, lang) || setRoundedApiDrawable(fileName, iv, "en-US")
    }

    /**
     * Sets the image view from the symptom checker asset for the given locale.
     * @param fileName - the image file to show
     * @param lang - the language to use for path, each locale has its own translations
     * @return whether the image was set
     */
    fun setRoundedApiDrawable(fileName: String, iv: ImageView, lang: String): Boolean {
        val fPath = buildFilePath(SC_BASE_DIR, fileName, lang)
        // The false argument is passed through unchanged to setDrawable; the result reports
        // whether the image was set.
        return setDrawable(host, fPath, iv, false)
    }

    /**
     * Empties the title, row, pediatric dosage, first aid and parent advice lists; the getters
     * that read them refill them on their next call.
     */
    fun clear() {
        adultTitles.clear()
        pedTitles.clear()
        adultTitleRows.clear()
        pedTitleRows.clear()
        dosages.clear()
        firstAids.clear()
        pamTitles.clear()
        pamRows.clear()
    }

    fun getTopic(topicId: String): SCTopic? {
        var retVal: SCTopic? = null
        var jo: JSONObject? = null
        val fName = "topic$topicId.json"
        try {
            // Both dosage tables are reloaded before the topic is built, so they are current when
            // SCTopic receives this provider.
            fillDosages(true)
            fillDosages(false)
            jo = getJSONObject(fName)

            if (jo == null) {
                Log.e(TAG, "getTopic($topicId) : getJSONObject($fName) returned a null object.")
            } else {
                // SCTopic gets this provider, so building the topic can call back into the other
                // getters here.
                retVal = SCTopic(jo, this)
            }
        } catch (nfe: JSONException) {
            nfe.printStackTrace()
            Log.e(TAG, "getTopic(): " + nfe.message)
        }

        return retVal
    }

    fun getSpecialTopic(id: Int): SCSpecialTopic? {
        // Converts the number to its decimal text, so 7 reads specialtopic7.json.
        return getSpecialTopic("" + id)
    }

    fun getSpecialTopic(idString: String): SCSpecialTopic? {
        var retVal: SCSpecialTopic? = null
        var jo: JSONObject? = null
        val fName = "specialtopic$idString.json"
        try {
            jo = getJSONObject(fName)

            if (jo != null) {
                retVal = SCSpecialTopic(jo, this)
            } else {
                Log.e(TAG, "getSpecialTopic($idString): getJSONObject($fName) returned a null object")
            }
        } catch (nfe: JSONException) {
            Log.e(TAG, "getSpecialTopic(): " + nfe.message)
        }

        return retVal
    }

    fun getImage(imgId: String): SCImage? {
        val fName = "image$imgId.json"
        var retVal: SCImage? = null
        try {
            val jo = getJSONObject(fName)
            if (jo != null) {
                // The file name is passed along with the parsed object.
                retVal = SCImage(jo, fName)
            } else {
                Log.e(TAG, "getImage($imgId) : getJSONObject($fName) returned null")
            }
        } catch (ex: JSONException) {
            Log.e(TAG, "getImage($imgId): " + ex.message)
        }

        return retVal
    }

    fun getBodyAreaIndex(peds: Boolean): SCCategoryIndex? {
        val fName = "bodyarea1.json"
        var retVal: SCCategoryIndex? = null
        var bal: SCBodyAreaList? = null
        try {
            val jo = getJSONObject(fName)
            if (jo != null) {
                // Parsing stops at SCBodyAreaList; the peds flag is applied only when the category
                // index is built from that list.
                bal = SCBodyAreaList(jo)
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

        // A missing file or malformed JSON both end here with null.
        if (bal != null)
            retVal = SCCategoryIndex(peds, bal)

        return retVal
    }

    fun getBodyAreaText(): String? {
        var retVal: String? = null
        try {
            // Returns the raw text of bodyarea1.json without parsing it; null when the file cannot
            // be read.
            retVal = getFileContents("bodyarea1.json")
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

        return retVal
    }

    fun getPAMTopic(id: Int): SCPAMTopic? {
        val fName = "parentadvice$id.json"
        var retVal: SCPAMTopic? = null
        try {
            val jo = getJSONObject(fName)
            if (jo != null) {
                retVal = SCPAMTopic(jo, fName)
            } else {
                Log.e(TAG, "getPAMTopic($id) : getJSONObject($fName) returned null")
            }
        } catch (ex: Exception) {
            Log.e(TAG, "getPAMTopic($id): " + ex.message)
        }

        return retVal
    }

    fun getSupplementalCCAPIMenu(title: String, isPeds: Boolean): CCAPIMenu {
        val retVal = CCAPIMenu()
        val retSections = ArrayList<CCAPISection>()
        val retValues = ArrayList<CCAPIElement>()
        var retSection: CCAPISection = CCAPISection()

        try {
            var jo: JSONObject? = null
            if (isPeds) {
                // The pediatric and adult tables are separate files that share the same "titles"
                // layout.
                jo = getJSONObject("supplementaltablepeds.json")
            } else {
                jo = getJSONObject("supplementaltable.json")
            }
            // A present file without a "titles" key makes getJSONArray throw, which skips the
            // setup below; the menu then comes back with no title and no sections.
            val ja = jo?.getJSONArray("titles")
            if (ja != null) {
                for (i in 0 until ja.length()) {
                    val suppl = SCSupplemental(ja.getJSONObject(i))
                    // Each entry becomes a showView element that pushes CCFragSpecialTopic with
                    // the entry id as resource, so selecting it loads specialtopic<id>.json
                    // through getSpecialTopic.
                    val disclosure = CCAPIIconDef().apply {
                        font_name = "fontawesome"
                        name = "fa-angle-right"
                    }
                    val lstVals = ArrayList<CCAPIValue>(5)
                    lstVals.add(CCAPIValue().apply {
                        name = "mode"
                        type = "string"
                        value = "push"
                    })
                    lstVals.add(CCAPIValue().apply {
                        name = "view"
                        type = "string"
                        value = "CCFragSpecialTopic"
                    })
                    lstVals.add(CCAPIValue().apply {
                        name = "resource"
                        type = "string"
                        value = suppl.id
                    })
                    lstVals.add(CCAPIValue().apply {
                        name = "template"
                        type = "string"
                        value = "specialtopic-st"
                    })
                    lstVals.add(CCAPIValue().apply {
                        name = "title"
                        type = "string"
                        value = suppl.title
                    })
                    retValues.add(CCAPIElement().apply {
                        this.title = suppl.title
                        type = "showView"
                        this.disclosure = disclosure
                        values = lstVals
                    })
                }
            }

            // A missing file or an empty array still gives one section with the help header and
            // null elements rather than an empty list.
            retSection.elements = if (retValues.isEmpty()) null else retValues
            retSection.hdr_title = host.getString(R.string.label_help)
            retSection.hdr_align = "left"
            retVal.title = title
            retSections.add(retSection)
            retVal.sections = retSections
        } catch (ex: Exception) {
            Log.e(TAG, "getSupplementalList(): " + ex.message)
        }

        return retVal
    }

    fun getBodyAreaTopicList(bodyArea: String, peds: Boolean, gender: String): List<CCRowData> {
        val titles = if (peds) pedTitles else adultTitles
        val rows = ArrayList<CCRowData>(titles.size / 2)
        var idx = 0
        val len = titles.size
        while (idx < len) {
            var aIdx = 0
            val aLen = titles[idx].bodyAreas.size
            while (aIdx < aLen) {
                val bodyA = titles[idx].bodyAreas[aIdx]
                // Matching is a case-insensitive substring test, so "arm" also matches "Forearm";
                // a title with several matching areas gets one row per match.
                val fName = bodyA.toLowerCase().contains(bodyArea.toLowerCase())
                if (fName) {
                    // A title is skipped only when the filter is not "A", the title has a gender,
                    // that gender is not "B", and it differs from the filter. For example, with
                    // filter "M", titles marked "F" are dropped while "M", "B" and unmarked ones
                    // stay; filter "A" keeps all.
                    if (!"A".equals(gender, ignoreCase = true) && titles[idx].gender != null
                            && !titles[idx].gender.equals("B", ignoreCase = true) && (!titles[idx].gender.equals(gender, ignoreCase = true))) {
                        aIdx++
                        continue
                    }
                    val temp = titles[idx]
                    val title = temp.title ?: ""
                    // A null id becomes 0; a non-numeric id throws NumberFormatException out of
                    // this method.
                    val id = Integer.parseInt(temp.id ?: "0")
                    val row = CCRowData(title, id)
                    row.`object` = temp
                    rows.add(row)
                }
                aIdx++
            }
            idx++
        }

        return rows
    }

    fun getCategoryTopicList(category: String): List<CCRowData> {
        // Reloads parentadvicetable.json on every call, so rows reflect the file as it is now.
        this.fillPamTitles()
        val rows = ArrayList<CCRowData>(pamTitles.size / 2)

        var idx = 0
        val len = pamTitles.size
        while (idx < len) {
            val pt = pamTitles[idx]
            val cat = pt.category
            // Titles without a category never match; the comparison ignores case.
            if (cat != null) {
                if (cat.equals(category, ignoreCase = true)) {
                    val id = Integer.parseInt(pt.id ?: "0")
                    val title = pt.title ?: ""
                    val row = CCRowData(title, id)
                    row.`object` = pt
                    rows.add(row)
                }
            }
            idx++
        }

        return rows
    }

    fun getDosageRows(isPeds: Boolean): List<CCRowData> {
        // Only the requested table is reloaded; the other dosage list keeps its contents.
        val dosages = if (isPeds) {
            this.fillDosages(true)
            this.dosages
        } else {
            this.fillDosages(false)
            this.adultDosages
        }
        val rows = ArrayList<CCRowData>()
        var row: CCRowData
        var idx = 0
        val len = dosages.size
        while (idx < len) {
            var temp = dosages[idx]
            // Dosages titled pseudoephedrine, in any case, are left out; those with a null title
            // are kept and get an empty row title.
            if (temp.title == null || !temp.title!!.equals("pseudoephedrine", ignoreCase = true)) {

                row = CCRowData(temp.title ?: "", Integer.parseInt(temp.id ?: "0"))
                row.`object` = temp

                // dosages with order 0 or 1 are placed at that position (or at the end while the
                // list is still shorter), the rest are appended
                if (temp.order >= 2)
                    rows.add(row)
                else
                    rows.add(minOf(temp.order, rows.size), row)
            }

            idx++
        }

        return rows
    }

    fun getDosage(id: String): SCDosage? {
        val fName = "dosage$id.json"
        try {
            // Unlike the table loaders, any exception here, including a failing SCDosage
            // constructor, is logged and gives null.
            return getJSONObject(fName)?.let { SCDosage(it) }
        } catch (ex: Exception) {
            Log.e(TAG, "getDosage(): " + ex.message)
            return null
        }

    }

    fun getAdultTitles(): List<CCRowData> {
        // Reloading the file also refreshes adultTitles, which getBodyAreaTopicList reads later.
        fillTitles("topictableadult.json", false)
        adultTitleRows.clear()
        adultTitleRows.addAll(fillTitleRows(adultTitles))
        // The returned list is the shared field, so the next call to this method empties and
        // refills the same instance.
        return adultTitleRows
    }

    fun getPedTitles(): List<CCRowData> {
        fillTitles("topictablepeds.json", true)
        pedTitleRows.clear()
        pedTitleRows.addAll(fillTitleRows(pedTitles))
        return pedTitleRows
    }

    fun getPAMTitleRows(): List<CCRowData> {
        this.fillPamTitles()
        pamRows.clear()
        var row: CCRowData
        var temp: SCPAMTitle
        for (i in pamTitles.indices) {
            temp = pamTitles[i]
            row = CCRowData(temp.title ?: "", Integer.parseInt(temp.id ?: "0"))

            // Keywords are attached to each row through addKey; rows are in the order set by
            // SCPAMTitle's natural ordering from fillPamTitles.
            for (keyword in temp.keywords) {
                row.addKey(keyword)
            }
            row.`object` = temp
            pamRows.add(row)
        }

        return pamRows
    }

    fun getFirstAidList(lifeThreat: Boolean): List<CCRowData> {
        fillFirstAid()
        val rows = ArrayList<CCRowData>()
        var temp: SCFirstAid
        for (i in firstAids.indices) {
            temp = firstAids[i]

            // With lifeThreat true, only life-threatening entries pass; with false, every entry
            // passes whatever its flag.
            if (lifeThreat == temp.isLifethreatening || !lifeThreat) {
                val row = CCRowData(temp.title ?: "", Integer.parseInt(temp.id ?: "0"))
                row.`object` = temp
                for (keyword in temp.keywords) {
                    row.addKey(keyword)
                }
                rows.add(row)
            }
        }

        return rows
    }

    // reloads and returns the pediatric or the adult dosages
    fun getDosages(isPeds: Boolean): List<SCDosage> {
        // The returned list is the field itself, so a later reload of the same table changes what
        // the caller holds.
        fillDosages(isPeds)
        return if (isPeds) dosages else adultDosages
    }

    private fun fillFirstAid() {
        try {
            val `in` = getJSONObject("firstaidtable.json")
            val ja = `in`?.getJSONArray("titles")
            // The list is emptied only after the file has been read and "titles" found; a missing
            // file still empties it, while a missing key throws first and keeps the old entries.
            firstAids.clear()
            if (ja != null) {
                val len = ja.length()
                for (i in 0..len - 1) {
                    firstAids.add(SCFirstAid(ja.getJSONObject(i)))
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "fillFirstAid(): " + ex.message)
            ex.printStackTrace()
        }

    }

    private fun fillPamTitles() {
        try {
            val `in` = getJSONObject("parentadvicetable.json")
            val ja = `in`?.getJSONArray("titles")
            pamTitles.clear()
            if (ja != null) {
                var i = 0
                val len = ja.length()
                while (i < len) {
                    pamTitles.add(SCPAMTitle(ja.getJSONObject(i)))
                    i++
                }

                // Sorting uses SCPAMTitle's own Comparable ordering and happens only when the
                // titles array was present.
                pamTitles.sort()
            }
        } catch (ex: Exception) {
            Log.e(TAG, "fillPamTitles(): " + ex.message)
        }

    }

    // depending on which triage (child or adult) is used, load appropriate dosage data
    private fun fillDosages(isPeds: Boolean) {
        try {
            if (isPeds) {
                val `in` = getJSONObject("dosagetablepeds.json")
                val ja = `in`?.getJSONArray("titles")
                // The pediatric list is emptied even when the file or array is missing, leaving it
                // empty.
                dosages.clear() // always replace the dosages
                if (ja != null) {
                    var idx = 0
                    val len = ja.length()
                    while (idx < len) {
                        dosages.add(SCDosage(ja.getJSONObject(idx)))
                        idx++
                    }
                }
            } else {
                val `in` = getJSONObject("dosagetableadult.json")
                val ja = `in`?.getJSONArray("titles")
                if (ja != null) {
                    // The adult list is emptied only when an array was read, so a missing adult
                    // file keeps the entries already loaded.
                    adultDosages.clear() // always replace the dosages
                    var idx = 0
                    val len = ja.length()
                    while (idx < len) {
                        adultDosages.add(SCDosage(ja.getJSONObject(idx)))
                        idx++
                    }
                }
            }
        } catch (jex: JSONException) {
            Log.e(TAG, "fillDosages(): " + jex.message)
        }

    }

    /**
     *
     * @param fName - the json filename to read data from and create instance of SCTitles
     * @param isPeds - true to fill the pediatric titles, false to fill the adult titles
     */
    private fun fillTitles(fName: String, isPeds: Boolean) {
        var titles: MutableList<SCTitle>
        try {
            val jo = getJSONObject(fName)
            val ja = jo?.getJSONArray("titles")
            // Without a titles array the chosen list is left as it was; a file without the key
            // throws, which is logged below.
            if (ja != null) {
                if (isPeds) {
                    pedTitles.clear() // always replace the titles
                    titles = pedTitles
                } else {
                    adultTitles.clear() // always replace the titles
                    titles = adultTitles
                }

                var title: SCTitle
                var i = 0
                val len = ja.length()
                while (i < len) {
                    title = SCTitle(ja.getJSONObject(i))
                    titles.add(title)
                    i++
                }
                if (titles.size > 1)
                    // sortBy on a nullable title puts titles with a null title first, followed by
                    // the rest in string order.
                    titles.sortBy { it.title }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "fillTitles()-" + ex.message)
        }

    }

    private fun fillTitleRows(titleList: List<SCTitle>?): MutableList<CCRowData> {
        // A null list gives a new empty list rather than null.
        if (titleList == null) return ArrayList()
        val retVal = ArrayList<CCRowData>()
        var row: CCRowData
        var temp: SCTitle
        var i = 0
        val len = titleList.size
        while (i < len) {
            temp = titleList.get(i)
            // Row ids come from the title id, with null giving 0; keywords attached below let the
            // row match on more than its title.
            row = CCRowData(temp.title ?: "", Integer.parseInt(temp.id ?: "0"))
            for (keyword in temp.keywords) {
                row.addKey(keyword)
            }
            row.`object` = temp
            retVal.add(row)
            i++
        }

        return retVal
    }

    fun getColorHex(colorName: String): String? {
        // Delegates to the host, which maps a color name to its HTML color string.
        return host.getHTMLColor(colorName)
    }

    companion object {
        private const val TAG = "SCContentProvider"
        /**
         * Folder passed to every content lookup in this class, combined with the locale by the
         * asset helpers.
         */
        const val SC_BASE_DIR = "sc"
        const val HOMUNC_DIR = "config/mustache/homunculus/2"
    }
}
