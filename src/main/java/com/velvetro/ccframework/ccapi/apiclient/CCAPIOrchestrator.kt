/*
 * Checks a remote API for newer content and downloads and installs it when warranted.
 * requestUpdate runs an auth task, and its token drives getApp, which fetches and saves the new
 * app description. shouldUpdate then compares that description with the installed version and
 * chooses one of three outcomes: fetch a partial zip through getZip, build a store-update dialog,
 * or do nothing. getZip passes the body to unzipResponse, which stores and extracts it; success
 * asks the host to restart, and any failure rewrites app.json from startingAppObject. newAppObject
 * and _atz_token are set inside callbacks and read later, so getApp must finish before
 * shouldUpdate or getZip can use them.
 */
package com.velvetro.ccframework.ccapi.apiclient

import android.content.Intent
import android.net.Uri
import android.util.Log

import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.asset.stringToJSONObj
import com.velvetro.acframework.data.auth.ACAuthClient
import com.velvetro.acframework.data.auth.ACAuthorizationToken
import com.velvetro.ccframework.BuildConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.CCAPIContentProvider
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataApp
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataVer
import com.velvetro.ccframework.util.CCNumberUtil

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * startingAppObject is the app description loaded before the update. It is the baseline for the
 * locale comparison and the copy written back to app.json whenever a download or extraction fails.
 */
class CCAPIOrchestrator (private val acAuthClient: ACAuthClient,
                         private val ccHost: CCHostActivity,
                         private val startingAppObject: CCAPIDataApp) {

    companion object {
        private val TAG = "CCAPIOrchestrator"
        /**
         * These result codes are compared against the value the auth task reports in
         * requestUpdate. Any value other than the two failure codes takes the success branch.
         */
        const val API_RESP_CODE_FAILURE:Long = 5000
        const val API_RESP_CODE_SUCCESS:Long = 5001
        const val API_IMPLEMENTATION_CODE_FAILURE:Long = 6000
        /**
         * The downloaded archive is stored as "response" under "zip" and extracted into "cc",
         * which is also where app.json is saved.
         */
        const val CCAPI_DIR_INPUT_BASE = "zip"
        const val CCAPI_FILENAME_ZIP = "response"
        const val CCAPI_DIR_OUTPUT_BASE = "cc"
        const val CCAPI_FILENAME_APPCONFIG = "appConfig.json"
        const val CCAPI_FILENAME_LOCALES_SHIPPED = "locales_shipped.json"
        const val CCAPI_FILENAME_MANIFEST = "manifest.json"
        const val CCAPI_FILENAME_VER = "ver.json"
        const val CCAPI_FILENAME_APP = "app.json"
    }

    /**
     * Every request builds a fresh OkHttpClient from this one builder, so the interceptor added in
     * init applies to both the app and zip calls.
     */
    private val okHttpClientBuilder = OkHttpClient.Builder()
    /**
     * This stays null until getApp parses a response. shouldUpdate and checkMinAppVer both read
     * it, and a null here makes shouldUpdate return no update.
     */
    private var newAppObject: CCAPIDataApp? = null
    /**
     * The token is kept from the auth callback so getZip can send the same bearer token after
     * getApp completes.
     */
    private var _atz_token:ACAuthorizationToken? = null

    init {
        val interceptor = HttpLoggingInterceptor()
        // Only the "pub_prod" flavor turns logging off; every other flavor logs full request and
        // response bodies.
        if ("pub_prod" == BuildConfig.FLAVOR) {
            interceptor.level = HttpLoggingInterceptor.Level.NONE
        }
        else {
            interceptor.level = HttpLoggingInterceptor.Level.BODY
        }

        okHttpClientBuilder.addInterceptor(interceptor)
    }

    /**
     * Starts the chain. Nothing is fetched until the auth task reports back, and both failure
     * codes end with only a log entry.
     */
    fun requestUpdate(){
        val auth = CCAPITaskAuth()

        auth.setRegisterAsyncTaskFinished(object: CCAPITaskAuth.ICCAPITaskAuthComplete{
            override fun finished(rval: Long?, atz_token: ACAuthorizationToken?, err:String?){
                // A null rval fails both checks and falls through to the success branch.
                if (rval != null && rval == API_RESP_CODE_FAILURE) {
                    Log.e(TAG, "requestUpdate():: API_RESP_CODE_FAILURE")
                    Log.e(TAG, "error:" + err)
                }
                else if (rval != null && rval == API_IMPLEMENTATION_CODE_FAILURE) {
                    Log.e(TAG, "requestUpdate():: API_IMPLEMENTATION_CODE_FAILURE")
                    Log.e(TAG, "error:" + err)
                }
                else {
                    try {
                        Log.i(TAG, "requestUpdate():: API_RESP_CODE_SUCCESS")
                        // The token has to be stored before getApp runs, because getApp's callback
                        // later reads it to authorize getZip.
                        _atz_token = atz_token
                        getApp( "Bearer ${_atz_token?.access_token}",
                                startingAppObject.client_id.toString())
                    }
                    catch(e: java.lang.Exception){
                        Log.e(TAG, "" + e.message)
                        e.printStackTrace()
                        return
                    }

                }
            }
        })

        auth.execute(acAuthClient)
    }


    /**
     * Fetches the app description for app_id, saves it, and acts on the result of shouldUpdate.
     * The network call is enqueued, so the method returns before any of this happens.
     */
    private fun getApp(token: String, app_id: String){
        val retrofit = Retrofit.Builder()
                .baseUrl(acAuthClient.apiURL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClientBuilder.build())
                .build()
        val client = retrofit.create(CCAPIClient::class.java)

        val call = client.getApp(token, app_id)
        call.enqueue(object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    Log.d(TAG, "getApp():: server contacted and replied with success")

                    // This local shadows the field. The field is assigned only after parsing
                    // succeeds, so a parse error leaves the earlier value in place.
                    var newAppObject: CCAPIDataApp? = null
                    try {
                        // If the response has no "data" object, an empty JSONObject is parsed
                        // instead of throwing.
                        val jsonObjResp = stringToJSONObj(response.body()?.string())
                        newAppObject = CCAPIDataApp(
                                jsonObjResp?.getJSONObject("data") ?: JSONObject()
                        )
                        Log.d(TAG, "" + newAppObject.toJSON().toString())
                    }
                    catch (exception: Exception){
                        exception.printStackTrace()
                        return
                    }

                    this@CCAPIOrchestrator.newAppObject = newAppObject
                    // app.json is overwritten before the update decision is made. This is why
                    // every failure path in getZip writes startingAppObject back.
                    newAppObject?.save(ccHost, CCAPI_DIR_OUTPUT_BASE, CCAPI_FILENAME_APP)

                    // If the host has no content provider or no current version, the chain ends
                    // here after app.json has been saved.
                    var currentVersion = ccHost.apiContentProvider?.apiVer
                    when {
                        currentVersion != null -> {
                            val updateBehavior = shouldUpdate(currentVersion)
                            when (updateBehavior.shouldUpate){
                                true -> {
                                    // A provider created by shouldUpdate for a changed locale
                                    // takes precedence, so the zip is deployed for that locale
                                    // rather than the current one.
                                    val contentProvider = when(updateBehavior.tmpContentProvider != null){
                                        true -> updateBehavior.tmpContentProvider
                                        false -> ccHost.apiContentProvider
                                    }
                                    // The server receives both the target version id and the
                                    // installed id, which lets it return a partial archive
                                    // covering the difference.
                                    getZip("Bearer ${_atz_token?.access_token}",
                                            updateBehavior.targetId.toString(),
                                            currentVersion.id.toString(),
                                            contentProvider)
                                }
                                else -> {
                                    // Call up the dialog here
                                    if(updateBehavior.builder != null){
                                        // The dialog built by checkMinAppVer is shown here, and
                                        // any exception from showing it is ignored.
                                        try {
                                            val obj = updateBehavior.builder
                                            obj?.show()
                                        }
                                        catch (e: java.lang.Exception){
                                            // Do Nothing
                                        }
                                    }
                                }
                            }
                        }
                        else -> {

                        }
                    }
                }
                else {
                    Log.e(TAG, "getApp():: server contacted and replied with failure")
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(TAG, "getApp()::onFailure()")
            }
        })
    }


    /**
     * No converter factory is added because the response is consumed as a raw ResponseBody.
     */
    private fun getZip(token: String, ver_id_new: String, ver_id_curr: String,
                       contentProvider: CCAPIContentProvider?){
        val retrofit = Retrofit.Builder()
                .baseUrl(acAuthClient.apiURL)
                .client(okHttpClientBuilder.build())
                .build()
        val client = retrofit.create(CCAPIClient::class.java)

        val call = client.getPartialZip(token, ver_id_new, ver_id_curr)
        call.enqueue(object: Callback<ResponseBody>{
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if(response.isSuccessful){
                    Log.d(TAG, "getPartialZip():: server contacted and has file")
                    // Reading and extraction run inside the callback before any restart or restore
                    // decision is made.
                    val didFinishUnzip = unzipResponse(response.body(),
                            contentProvider)
                    Log.d(TAG, "getPartialZip():: file download was a success? $didFinishUnzip")
                    if(didFinishUnzip){
                        val cc = ccHost
                        // A restart is requested because content is only reloaded at startup. The
                        // other paths below restore app.json.
                        cc.showRestartDialog()
                    }
                    else{
                        // restore the starting app.json
                        startingAppObject.save(ccHost, CCAPI_DIR_OUTPUT_BASE, CCAPI_FILENAME_APP)
                    }
                }else{
                    Log.d(TAG, "getZip():: server contact failed")
                    // A non-success HTTP status restores the starting app.json, the same as a
                    // failed unzip or a network failure.
                    startingAppObject.save(ccHost, CCAPI_DIR_OUTPUT_BASE, CCAPI_FILENAME_APP)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(TAG, "error")
                startingAppObject.save(ccHost, CCAPI_DIR_OUTPUT_BASE, CCAPI_FILENAME_APP)
            }
        })
    }


    /**
     * Buffers the entire body in memory, hands the bytes to the content provider, then extracts
     * them. It returns false only when an exception is caught. If contentProvider is null, both
     * calls are skipped and the result is still true.
     */
    private fun unzipResponse(body: ResponseBody?, contentProvider: CCAPIContentProvider?): Boolean{
        // deploy the unzipped files
        try {
            val inputStream = BufferedInputStream(body?.byteStream())

            val byteArrayOutputStream = ByteArrayOutputStream()
            // The body is copied in 1024-byte chunks. A 2500-byte body, for example, is read as
            // 1024, 1024 and 452 bytes until read returns -1.
            val byteArray = ByteArray(1024)

            var len = inputStream.read(byteArray)
            while (len != -1) {
                byteArrayOutputStream.write(byteArray, 0, len)
                len = inputStream.read(byteArray)
            }
            inputStream.close()

            // The archive must be written before unzipApiFile runs, because extraction reads it
            // back from the same directory and filename.
            contentProvider?.putApiFileBytes(CCAPI_DIR_INPUT_BASE, CCAPI_FILENAME_ZIP, byteArrayOutputStream.toByteArray())
            try {
                // Any exception during extraction yields false, while the outer catch covers only
                // IOException raised while reading.
                contentProvider?.unzipApiFile(CCAPI_DIR_INPUT_BASE, CCAPI_FILENAME_ZIP, CCAPI_DIR_OUTPUT_BASE)
            }
            catch(e: Exception){
                e.printStackTrace()
                return false
            }
        }
        catch (e: IOException){
            e.printStackTrace()
            return false
        }


        return true
    }


    /**
     * Carries the decision from shouldUpdate to getApp. The constructors cover three cases: a
     * plain decision with a target id, an update that also needs a provider for a new locale, and
     * a no-update result carrying a dialog to show.
     */
    inner class UpdateBehavior {
        internal var shouldUpate: Boolean = false
        internal var targetId: Int = 0
        internal var tmpContentProvider: CCAPIContentProvider? = null
        internal var builder: MaterialDialog? = null

        constructor(shouldUpate: Boolean, targetId: Int){
            this.shouldUpate = shouldUpate
            this.targetId = targetId
        }

        constructor(shouldUpate: Boolean, targetId: Int, tmpContentProvider: CCAPIContentProvider?) {
            this.shouldUpate = shouldUpate
            this.targetId = targetId
            this.tmpContentProvider = tmpContentProvider
        }

        constructor(shouldUpate: Boolean, builder: MaterialDialog?) {
            this.shouldUpate = shouldUpate
            this.builder = builder
        }
    }


    /**
     * Runs up to three checks in order: the version flag on non-pub builds, a change of best-fit
     * locale, and then the standard status comparison. The first check that finds a target id
     * returns it after checkMinAppVer. A found id of 0 means none was found, and that check falls
     * through to the next.
     */
    private fun shouldUpdate(currentVersion: CCAPIDataVer): UpdateBehavior {
        Log.i(TAG, "shouldUpdate():: currentVersion.getModified=${currentVersion.modified}")
        Log.i(TAG, "currentVersion.getStatus()=${currentVersion.status} ccHost.getVerFlag()=${ccHost.verFlag}")


        val newAppObject = this.newAppObject
        if(newAppObject == null){
            // if the current data doesn't have anything to compare against
            // don't do anything and just return
            return UpdateBehavior(false, 0)
        }

        // This check applies only to non-pub builds whose installed status differs from the host's
        // verFlag. It looks for a version published under that flag in the current language.
        if(!ccHost.isPubBuild() && currentVersion.status != ccHost.verFlag){
            // check if the flag exists in the new json
            var foundLanguage = newAppObject?.findLanguage(ccHost.apiContentProvider?.api_lang_code)
            var foundId =  foundLanguage?.findVerIdByStatus(ccHost.verFlag ?: "") ?: 0

            // do the basic shallow check
            if(foundId != 0) {
                Log.i(TAG, "shouldUpdate():: returning true (ver_flag)")
                // check if the appVerDef is the same, if not AND the appVer is mode than the current
                // code requiress a full update
                return checkMinAppVer(
                        UpdateBehavior(true, foundId),
                        foundLanguage?.findAppVer(ccHost.verFlag ?: ""))
            }
            else{
                Log.e(TAG, "shouldUpdate():: returning false for foundId == 0")
            }
        }

        // check if the locals changed and NEED to cross compare
        if(ccHost.getBestfitLocale(startingAppObject)?.ccapi_locale != ccHost.getBestfitLocale(newAppObject)?.ccapi_locale ){
            // run a cross locale check to see if the version matches
            val foundLanguage = newAppObject?.findLanguage(ccHost.getBestfitLocale(newAppObject)?.ccapi_locale)
            // The installed status is looked up in the newly best-fit locale. A match means
            // switching locale to that version.
            val foundId = foundLanguage?.findVerIdByStatus(currentVersion.status) ?: 0

            // check for a version id
            if(foundId != 0) {
                Log.i(TAG, "shouldUpdate():: returning true (LocaleMatched)")
                // A provider is created for the new locale so the downloaded content is written
                // for that locale, not the current one.
                return checkMinAppVer(
                        UpdateBehavior(true, foundId,
                                CCAPIContentProvider(ccHost.getBestfitLocale(newAppObject)?.ccapi_locale
                                        ?: "", ccHost)),
                        foundLanguage?.findAppVer(currentVersion.status))
            }
            else{
                Log.e(TAG, "shouldUpdate():: returning false for foundId == 0")
            }
        }

        // this is the standard logic
        val foundLanguage = newAppObject?.findLanguage(ccHost.apiContentProvider?.api_lang_code)
        if(foundLanguage != null) {
            // Example: the installed version is id 12 with some status, and the new description
            // lists id 15 for that status, so the result targets 15. If both ids are 12, a non-pub
            // build still updates when the installed modified value is below the listed one.
            val foundId = foundLanguage.findVerIdByStatus(currentVersion.status)
            if (foundId == 0) {
                // The status is no longer listed. An update to the installed id is allowed only on
                // non-pub builds, only when that id is still known, and never for a prev build
                // sitting on "50_CL_QA".
                if (!(ccHost.isPrevBuild() && currentVersion.status == "50_CL_QA") &&// this is a prev build
                        !ccHost.isPubBuild() &&// can't update if we hit 50_CL_QA version with a PUB_BUILD
                        foundLanguage.findVerStatusById(currentVersion.id) != null) {// the current version id is known
                    return checkMinAppVer(UpdateBehavior(true, currentVersion.id),
                            foundLanguage.findAppVer(currentVersion.status))
                }
            } else {
                // we compare both to evaluation if this is a cltest build, otherwise we only check
                // the id
                val foundModified = foundLanguage.findModified(currentVersion.status)
                // Here && binds tighter than ||. An id mismatch always triggers an update, while
                // an older modified value triggers one only on non-pub builds.
                if (currentVersion.id != foundId ||// ID doesn't match
                        !ccHost.isPubBuild() &&// We only check mod date if we don't have a PUB_BUILD
                        currentVersion.modified < foundModified// Current the mod date doesn't match
                ) {
                    Log.i(TAG, "shouldUpdate():: returning true (ver.id / ver.modified)")
                    Log.i(TAG, "shouldUpdate():: currentVersion.getId()=${currentVersion.id}, foundId=$foundId")
                    Log.i(TAG, "shouldUpdate():: currentVersion.getModified()=${currentVersion.modified}, foundModified=$foundModified")
                    return checkMinAppVer(UpdateBehavior(true, foundId),
                            foundLanguage.findAppVer(currentVersion.status))
                }
            }
        }
        else{
            Log.e(TAG, "shouldUpdate():: foundLanguage == null")
        }

        Log.i(TAG, "shouldUpdate():: returning false")
        // All three checks found nothing, so the caller neither downloads nor shows a dialog.
        return UpdateBehavior(false, 0)
    }



    /**
     * Gates an update on the minimum app version the content needs. A null minimum blocks the
     * update. If versionCompare of the installed versionName against the minimum is non-negative,
     * the update passes unchanged. Otherwise the update is replaced by a store-update dialog or by
     * nothing, depending on how the live app version compares with the minimum.
     */
    private fun checkMinAppVer(updateBehavior: UpdateBehavior, minVerForUpdate: String?): UpdateBehavior {
        if(minVerForUpdate == null){
            return UpdateBehavior(false, null)
        }

        if(CCNumberUtil.versionCompare(ccHost.versionName, minVerForUpdate) >= 0){
            // we have a build that is an update, so don't do anything and let it run
            return updateBehavior
        }

        var appVersionString: String? = null
        try{
            // Any exception while reading the live version is treated the same as a missing value.
            appVersionString = newAppObject?.live_app_ver_and_def?.versionString
        }
        catch(e: java.lang.Exception){
            appVersionString = null
        }

        if(appVersionString != null){
            // we have contacted the server and gotten the app config
            if(CCNumberUtil.versionCompare(appVersionString, minVerForUpdate) >= 0){
                // the live app version meets the minimum, so prompt the user to update from the store
                val session = MaterialDialog(ccHost)
                session.title(R.string.alert_update_needed_title)
                session.message(R.string.alert_update_needed_message)
                // The positive button has an empty handler, so it only dismisses the dialog.
                session.positiveButton(R.string.alert_btn_ok) {
                }
                // The negative button opens the store listing for this package. If no activity can
                // handle the market intent, it retries with the web listing.
                session.negativeButton(R.string.alert_btn_update){
                    val appPackageName = ccHost.getPackageName()
                    val marketIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=$appPackageName"))

                    try {
                        ccHost.startActivity(marketIntent)
                    }
                    catch (anfe: Exception) {
                        // the market app could not be opened, so attempt browser route
                        marketIntent.data = Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")
                        ccHost.startActivity(marketIntent)
                    }
                }
                // The dialog is returned without being shown. getApp shows it when the result
                // carries no update.
                return UpdateBehavior(false, session)
            }
            else{
                // The current API beta is not ready for this app, don't do anything
                return UpdateBehavior(false, null)
            }
        }
        else{
            // we haven't contacted the server yet, do nothing and let the server tell us if
            // we have an update
            return UpdateBehavior(false, null)
        }
    }
}
