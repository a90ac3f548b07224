/*
 * Requests a fresh authorization token on a background thread and reports the outcome to a
 * registered callback. doInBackground takes an ACAuthClient as its first argument, calls
 * burnAuthorization, then calls authorize on the client's API URL with "authorize" appended, and
 * stores a result code, the token and any error text in fields. onPostExecute hands those fields
 * to the callback set through setRegisterAsyncTaskFinished. The callback must be registered before
 * onPostExecute runs, or the result is not delivered.
 */
package com.velvetro.ccframework.ccapi.apiclient

import android.os.AsyncTask
import android.util.Log
import com.velvetro.acframework.data.auth.ACAuthClient
import com.velvetro.acframework.data.auth.ACAuthorizationToken

//------------------------------------------------------------------------------------------------------------------------------------
class CCAPITaskAuth : AsyncTask<Any, Void, Long>()
{
    companion object
    {
        private const val TAG = "CCAPITaskAuth"
    }
    /**
     * Starts as "none" and is overwritten only on the two failure paths, so a successful run
     * reports "none".
     */
    private var err: String?                                    = "none"
    private var auth: ACAuthClient?                             = null
    private var atz_token: ACAuthorizationToken?                = null
    private var asyncTaskComplete: ICCAPITaskAuthComplete?      = null
    interface       ICCAPITaskAuthComplete
    {
        fun finished(rval: Long?, atz_token: ACAuthorizationToken?, err: String?)
    }
    //--------------------------------------------------------------------------------------------------------------------------------
    fun setRegisterAsyncTaskFinished(finishObject: ICCAPITaskAuthComplete): CCAPITaskAuth {
        this.asyncTaskComplete = finishObject
        return this
    }
    //--------------------------------------------------------------------------------------------------------------------------------
    override fun doInBackground(vararg params: Any?): Long?
    {
        Log.e(TAG, "doInBackground")
        // A first argument of any other type is ignored, which leaves auth null and falls into the
        // 6000 error return below.
        if (params.size > 0 && params[0] is ACAuthClient)
        {
            this.auth = params[0] as ACAuthClient
        }
        if (this.auth == null)
        {
            Log.e(TAG, "The First Param should be a valid ACAuthClient object")
            this.err = "The First Param should be a valid ACAuthClient object"
            return 6000
        }

        this.auth!!.burnAuthorization()
        // The URL is built by plain concatenation with no separator added, so apiURL must already
        // end with one.
        this.atz_token = this.auth?.authorize(this.auth?.apiURL + "authorize")

        // A null token is the only failure test here, and the error text comes from the client's
        // lastErr.
        return if (this.atz_token == null)
        {
            this.err = this.auth?.lastErr
            CCAPIOrchestrator.API_RESP_CODE_FAILURE
        }
        else CCAPIOrchestrator.API_RESP_CODE_SUCCESS
    }
    //--------------------------------------------------------------------------------------------------------------------------------
    public override fun onPostExecute(rval: Long?)
    {
        // With no callback registered, the result code, token and error are simply dropped.
        if (this.asyncTaskComplete != null)
        {
            Log.d(TAG, "onPostExecute():: ")
            this.asyncTaskComplete?.finished(rval, this.atz_token, this.err)
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------
}
//------------------------------------------------------------------------------------------------------------------------------------
