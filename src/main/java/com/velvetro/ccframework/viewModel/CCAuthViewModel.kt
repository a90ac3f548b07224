/*
 * Authenticates and authorizes this app against an auth server and exposes the resulting access
 * token as LiveData. Construction reads the client id and server base URLs from JSON assets, takes
 * a per-install source id and hashes the signing certificate. authenticate posts these values and
 * keeps the returned authentication token and org code, which authorize then sends to obtain the
 * authorization token. Asset reads prefer a copy that putBytesAsset wrote under the app's files
 * directory over the bundled asset at the same relative path, so written files take precedence
 * over bundled config.
 */
package com.velvetro.ccframework.viewModel

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.AsyncTask
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.velvetro.acframework.ACApplication
import com.velvetro.acframework.data.auth.ACAppInstallation
import com.velvetro.acframework.data.auth.ACAuthClient
import com.velvetro.acframework.data.auth.ACAuthenticationToken
import com.velvetro.acframework.data.auth.ACAuthorizationToken
import com.velvetro.acframework.util.ACHttp
import com.velvetro.acframework.util.HttpResp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Subclasses can reach both tokens, both base URLs and the authenticate/authorize steps through
 * the protected members.
 */
open class CCAuthViewModel(application: Application) : AndroidViewModel(application) {
    // companion object for static data/functions
    companion object {
        const val TAG = "CCAuthViewModel"
        const val INSTALL_DIR = "install"
        const val SOURCE_ID_FILE = "sid.json"
        const val SOURCE_ID_PROPERTY = "sourceId"
        const val NO_LANG = ""

    }

    // properties/variables
    private val envConfig = "ac_env.json"
    private val appConfig = "application.json"
    /**
     * authenticate replaces this, and authorize re-runs authenticate when it is null or when
     * shouldntHaveExpired returns false.
     */
    protected var autc: ACAuthenticationToken? = null
    protected var autz: ACAuthorizationToken? = null
    private val clientId: String
    private val appKeyHash: String
    private val sourceId: String
    /**
     * The first read builds an empty MutableLiveData and calls authorizeAsync. A token string
     * arrives later through postValue in authorize and through setValue in the task's
     * onPostExecute.
     */
    val authorizationToken by lazy {
        // Create a LiveData with a String
        val authToken: MutableLiveData<String> = MutableLiveData<String>()
        authorizeAsync()
        authToken
    }
    // properties/variables
    protected var authBaseUrl: String = ""
    protected var apiBaseUrl: String = ""
    /**
     * Stays empty until authenticate copies orgCode from the authentication token; authorize sends
     * it as org_code.
     */
    private var org_code: String = ""

    /**
     * The order matters only in that every step reads the application context. A failed config
     * read leaves both base URLs empty, but a config object that lacks one of the keys makes
     * getString throw out of the constructor.
     */
    init {
        clientId = getClientId()
        appKeyHash = getHash()
        sourceId = getSourceId()
        val jsonEnvConfig = getJSONAsset("config", envConfig, "")
        authBaseUrl = jsonEnvConfig?.getString("authServerBase") ?: ""
        apiBaseUrl = jsonEnvConfig?.getString("apiServerBase") ?: ""
    }

    // functions
    protected fun authorizeAsync() {
        // doInBackground runs authorize off the main thread; onPostExecute then delivers the
        // returned string on the main thread.
        object : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg params: Void): String {
                authorize()
                // Callers receive this marker string instead of null when no authorization token
                // was stored.
                return autz?.access_token ?: "ERR: NULL TOKEN"
            }

            override fun onPostExecute(token: String) {
                authorizationToken.setValue(token)
            }
        }
    }

    /**
     * Returns null after logging on any failure, including a missing asset, malformed JSON, or a
     * top-level value that is not an object and so fails the cast.
     */
    fun getJSONAsset(directory: String, filename: String, lang: String): JSONObject? {
        var ja: JSONObject? = null
        try {
            val jsonBytes = getBytesAsset(directory, filename, lang)
            val tokener = JSONTokener(String(jsonBytes))
            ja = tokener.nextValue() as JSONObject
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "getJSONAsset error:: ${e.message}")
        }
        return ja
    }

    /**
     * For example, ("config", "ac_env.json", "") resolves to config/ac_env.json, checked first
     * under filesDir and then in the bundled assets. Open and read errors propagate to the caller.
     */
    fun getBytesAsset(directory: String, filename: String, lang: String): ByteArray {
        val context = getApplication<ACApplication>()
        var fn = buildPath(directory, filename, lang)
        val writeFile = File(context.applicationContext.filesDir, fn)
        val buffer = ByteArray(4096 * 1)
        val outputStream = ByteArrayOutputStream()
        val assetStream: InputStream = if (writeFile.exists()) { // check for updated asset on internal storage
            FileInputStream(writeFile)
        } else { // use the asset bundled with the app
            context.assets.open(buildPath(directory, filename, lang))
        }
        // Copies the stream in 4096-byte chunks until read returns -1.
        var n = assetStream.read(buffer)
        while (n != -1) {
            outputStream.write(buffer, 0, n)
            n = assetStream.read(buffer)
        }
        assetStream.close()
        val ret = outputStream.toByteArray()
        return ret
    }

    /**
     * A null object writes nothing, and write errors are logged rather than thrown.
     */
    fun putJSONAsset(directory: String, filename: String, lang: String, jso: JSONObject?) {
        if (null != jso) {
            try {
                val jsonBytes = jso.toString().toByteArray()
                putBytesAsset(directory, filename, lang, jsonBytes)
            } catch (e: java.lang.Exception) {
                Log.e(TAG, "putJSONAsset error:: ${e.message}")
            }
        }
    }

    /**
     * mkdirs builds the whole folder chain first. createNewFile does nothing if the file exists,
     * and FileOutputStream then truncates it, so the bytes replace any earlier content.
     */
    fun putBytesAsset(directory: String, filename: String, lang: String, bytes: ByteArray): Unit {
        val context = getApplication<ACApplication>()
        val folderFn = buildDirPath(directory, lang)
        File(context.applicationContext.filesDir, folderFn).mkdirs() // need to create the folder path
        var fn = buildPath(directory, filename, lang)
        val writeFile = File(context.applicationContext.filesDir, fn)
        writeFile.createNewFile()
        val openFileStream = FileOutputStream(writeFile)
        openFileStream.write(bytes)
        openFileStream.close()
    }

    /**
     * Blank segments are skipped: ("config", "a.json", "fr") gives config/fr/a.json, and ("",
     * "a.json", "") gives a.json.
     */
    fun buildPath(directory: String, filename: String, lang: String): String {
        val bpath = StringBuilder()
        if (!directory.isBlank()) {
            bpath.append(directory)
            bpath.append(File.separator)
        }
        if (!lang.isBlank()) {
            bpath.append(lang)
            bpath.append(File.separator)
        }
        bpath.append(filename)
        return bpath.toString()
    }

    /**
     * Produces the same prefix as buildPath, without the filename but with the trailing separator,
     * e.g. config/fr/.
     */
    fun buildDirPath(directory: String, lang: String): String {
        val bpath = StringBuilder()
        if (!directory.isBlank()) {
            bpath.append(directory)
            bpath.append(File.separator)
        }
        if (!lang.isBlank()) {
            bpath.append(lang)
            bpath.append(File.separator)
        }
        return bpath.toString()
    }

    protected fun authorize() {
        if ((null == autc) || !autc?.shouldntHaveExpired()!!) {
            authenticate()
        }
        val http = ACHttp(authBaseUrl)

        // authentication_token is null when autc carries no access token.
        var authParams = mutableMapOf<String, String?>(
            "authentication_token" to autc?.access_token, "org_code" to org_code, "grant_type" to "authorization_code"
        )
        var headers = mapOf<String, String>("Accept" to "application/json")

        // The endpoint path is resolved against authBaseUrl, not apiBaseUrl.
        val resp = http.sendPost("authorize", authParams, headers)
        if (resp.code == HttpResp.OK) {
            autz = ACAuthorizationToken(resp.resp)
            // The access token is read from the nested authorization object of the response body.
            // postValue is used because this runs on a background thread.
            authorizationToken.postValue(resp.asJSONObject().getJSONObject("authorization").getString("access_token"))
            Log.i(TAG, "Authorized!")
        } else {
            Log.e(
                TAG, "Authorization failed: ${resp.code} : ${resp.msg} : ${resp.resp}"
            )
        }
    }

    protected fun authenticate() {
        val http = ACHttp(authBaseUrl)
        Log.w(TAG, "appKeyHash=$appKeyHash")
        // Sends the grant type, source id, client id and certificate hash as client credentials.
        val resp = http.sendPost(
            "authenticate/client",
            mutableMapOf<String, String?>(
                "grant_type" to "client",
                "source_identifier" to sourceId,
                "client_id" to clientId,
                "app_key_hash" to appKeyHash
            ),
            mapOf<String, String>("Accept" to "application/json")
        )
        if (resp.code == HttpResp.OK) {
            Log.i(TAG, "Authenticated!")
        } else {
            Log.e(TAG, "Authentication failed: ${resp.code} : ${resp.msg} : ${resp.resp}")
        }
        // autc and org_code are rebuilt from the response body whichever branch above ran.
        autc = ACAuthenticationToken(resp.resp)
        org_code = autc?.orgCode ?: ""
    }

    private fun getClientId(): String {
        val cfg = getJSONAsset("config", appConfig, "")
        // A null config yields null here, but a config without client_id makes getString throw.
        val id: String? = cfg?.getString("client_id")
        Log.e(TAG, "${id ?: "NO id FOUND!!"}")
        return id ?: ""
    }

    /**
     * Delegates to ACAppInstallation.id with the application.
     */
    private fun getSourceId(): String {
        // The per-install id (install/sid.json) is kept by ACAppInstallation, which ACAuthClient
        // reads as well; an exception there propagates out of the constructor.
        return ACAppInstallation.id(getApplication<ACApplication>())
    }

    // SHA1 of the app's signing certificate, hex formatted
    private fun getHash(): String {
        val context = getApplication<ACApplication>().applicationContext
        var pm = context.packageManager
        var packageName = context.packageName

        var flags: Int
        // From API 28 the signing-certificates flag is used; older releases use the signatures
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            flags = PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            flags = PackageManager.GET_SIGNATURES;
        }

        var packageInfo: PackageInfo? = null
        try {
            packageInfo = pm.getPackageInfo(packageName, flags)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        var signatures: Array<Signature>? = null
        if (packageInfo != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                // Only the first signer is used; rotated keys are not handled
                signatures = packageInfo.signingInfo.apkContentsSigners!!

            } else {
                signatures = packageInfo.signatures!!;
            }
        }

        // An empty or missing signer array skips hashing and falls through to the empty result.
        if (signatures != null && signatures.size > 0) {
            val signatureBytes = signatures[0].toByteArray()
            val input: InputStream = ByteArrayInputStream(signatureBytes)
            var cf: CertificateFactory? = null
            try {
                cf = CertificateFactory.getInstance("X509")
            } catch (e: CertificateException) {
                e.printStackTrace()
            }
            var c: X509Certificate? = null
            if (cf != null) {
                try {
                    c = cf.generateCertificate(input) as X509Certificate
                } catch (e: CertificateException) {
                    e.printStackTrace()
                }
                if (c != null) {
                    try {
                        val md: MessageDigest = MessageDigest.getInstance("SHA1");
                        // The digest covers the whole DER-encoded certificate and yields 20 bytes
                        // before formatting.
                        val publicKey: ByteArray = md.digest(c.getEncoded());
                        val hexString2: String = ACAuthClient.byte2HexFormatted(publicKey);
                        return hexString2
                    } catch (e: Exception) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // An empty string results when the package info, signatures, certificate factory,
        // certificate or digest is unavailable.
        return ""
    }

    protected fun burnToken() {
    }

}
