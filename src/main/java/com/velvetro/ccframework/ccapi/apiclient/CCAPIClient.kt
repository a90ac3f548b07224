/*
 * Declares Retrofit calls that fetch app data, a full version zip, or a partial zip, each sending
 * the token as Authorization and returning the raw, unparsed body.
 */
package com.velvetro.ccframework.ccapi.apiclient

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface CCAPIClient {
    @GET("/1/app/{app_id}")
    fun getApp(@Header("Authorization") token: String, @Path("app_id") appId: String): Call<ResponseBody>

    @GET("/1/version/{ver_id}/zip")
    fun getZip(@Header("Authorization") token: String, @Path("ver_id") verId: String): Call<ResponseBody>

    /**
     * The path takes the new version id first and the current version id second.
     */
    @GET("/1/version/{ver_id_new}/partial-zip/{ver_id_curr}")
    fun getPartialZip(@Header("Authorization") token: String, @Path("ver_id_new") verIdNew: String, @Path("ver_id_curr") verIdCurr: String): Call<ResponseBody>
}
