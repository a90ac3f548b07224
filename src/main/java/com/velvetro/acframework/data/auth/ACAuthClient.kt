/*
 * Authenticates this app installation against an auth server and then obtains authorization tokens
 * from a caller-supplied URL. Construction gathers the request identity: a persistent installation
 * id, the device model, a SHA-1 fingerprint of the app's signing certificate, and server base URLs
 * loaded from an environment file. authenticate() posts these as JSON and caches the returned
 * ACAuthenticationToken while it has not expired. authorize() relies on that token,
 * re-authenticating once if needed, and caches an ACAuthorizationToken until it expires or
 * burnAuthorization() discards it. lastErr and lastRespCode record the outcome of the most recent
 * request.
 */
package com.velvetro.acframework.data.auth

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import com.velvetro.acframework.ACEnvironment
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.Scanner
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

// ------------------------------ ACAuthClient -----------------------------------------

class ACAuthClient(ctx: Context, velveTroClientId: String, envFilename: String)
{
    /**
     * Cached result of authenticate(); it is reused while shouldntHaveExpired() holds and is reset
     * to null before each new request.
     */
    private var authenticate_token: ACAuthenticationToken? = null
    /**
     * Cached result of authorize(); it is kept until it expires or burnAuthorization() clears it.
     */
    private var authorize_token: ACAuthorizationToken? = null
    /**
     * Written only on failure paths and never reset, so after a later success it still holds the
     * previous error text.
     */
    var lastErr: String? = null
        private set
    /**
     * Set only once a response code has been read, so an exception before that leaves the previous
     * value in place.
     */
    var lastRespCode: Int = 0
        private set
    var sourceId = ""
    var deviceModel = ""
    private var atcURL = ""
    var apiURL = ""
    val acEnvironment = ACEnvironment()

    // ------------------------------ init ------------------------------------------------------
    var clientId : String? = velveTroClientId
    /**
     * Property initializers and the init block run in textual order, so the hash is computed
     * before the init block runs; a fingerprint that cannot be computed becomes "".
     */
    var hash : String? = getHash(ctx)
    var appId : String? = ctx.packageName

    init
    {
        sourceId = ACAppInstallation.id(ctx)
        deviceModel = retrieveDeviceModel()
        val environ = acEnvironment.load(ctx, envFilename)
        val authServerPath: String? = environ.authServerBase
        // No separator is inserted, so authServerBase must end with "/"; a base of ".../api/"
        // gives ".../api/authenticate/client".
        atcURL = authServerPath + "authenticate" + "/" + "client"
        // Read from acEnvironment itself after load() has run, not from the returned environ
        // object.
        apiURL = acEnvironment.apiServerBase
    }

    override fun toString(): String
    {
        return "clientId=$clientId appId=$appId appHash=$hash sourceId=$sourceId"
    }

    // * return ACAuthenticationToken
    fun authenticate(): ACAuthenticationToken?
    {
        var info = ""
        // A cached, unexpired token is returned without any network call.
        this.authenticate_token?.let {
            if ( it.shouldntHaveExpired() )
                return this.authenticate_token
        }
        // Cleared first so that every failure path below returns null.
        this.authenticate_token = null
        var connection: HttpsURLConnection? = null
        var httpStatusCode = 0
        try
        {
            val u = URL(atcURL)
            connection = u.openConnection() as HttpsURLConnection
            // doOutput must be set before connect() so that the JSON body can be written.
            connection!!.doOutput = true
            connection!!.requestMethod = "POST"
            connection!!.setRequestProperty("Content-Type", "application/json")
            connection!!.setRequestProperty("Accept", "application/json")
            connection!!.connect()

            val os: OutputStream = connection!!.outputStream
            val osw = OutputStreamWriter(os, "UTF-8")
            val jsn = JSONObject()
            jsn.put("grant_type", "client")
            jsn.put("source_identifier", sourceId)
            jsn.put("client_id", clientId)
            jsn.put("app_key_hash", hash)
            osw.write(jsn.toString())
            osw.flush()
            osw.close()
            // Reading responseCode completes the request. getInputStream on the next line throws
            // on an error status, and a FileNotFoundException (as for a 404) is handled below by
            // reading errorStream.
            httpStatusCode = connection!!.responseCode
            lastRespCode = httpStatusCode
            val s: InputStream = connection!!.inputStream

            // The "\\A" delimiter makes the scanner return the whole stream as one token, and an
            // empty body yields no token, giving "".
            val scanner = Scanner(s).useDelimiter("\\A")
            val tokenStr: String = if (scanner.hasNext()) scanner.next() else ""
            if ("" == tokenStr)
            {
                Log.e(TAG, "authenticate():: empty token received")
                lastErr = "Empty Authentication Token"
                this.authenticate_token = null
            } else
            {
                // A body that parses badly still yields an object, but its access_token stays
                // null, so shouldntHaveExpired() reports false and the token is never reused.
                this.authenticate_token = ACAuthenticationToken(tokenStr)
            }
        } catch (fnf: FileNotFoundException)
        {
            Log.e(TAG, "authenticate():: error = " + fnf.message)
            Log.e(TAG, "src=" + sourceId + " clnt=" + clientId + " app=" + appId + " hash=" + hash)
            lastErr = "failed to authenticate: connection was null " + fnf.message
            if (connection != null)
            {
                val s = connection!!.errorStream
                val scanner = Scanner(s).useDelimiter("\\A")
                if (scanner.hasNext()) info = scanner.next() else info = ""
                Log.e(TAG, "authenticate():: info = $info")
                // When the server's error mentions the key hash, the locally computed fingerprint
                // is logged so the two can be compared.
                if ( info.contains("app_key_hash") )
                    Log.e(TAG, hash.toString())
                lastErr = "authentication FileNotFoundException: " + info
            }
        } catch (ex: Exception)
        {
            Log.e(TAG, "authenticate():: major error = " + ex.message)
            lastErr = "authentication Exception: " + ex.message
        }
        return this.authenticate_token
    }

    /**
     * The next authorize() call will then request a fresh token even if the old one had not
     * expired.
     */
    fun burnAuthorization()
    {
        authorize_token = null
    }

    // * given a url String, atzBaseURL
    // * return ACAuthorizationToken
    fun authorize(atzBaseURL: String): ACAuthorizationToken?
    {
        var info = ""
        // One re-authentication attempt is made. If the token is still invalid on the next check,
        // null is returned and atzBaseURL is never contacted.
        if ( authenticate_token?.shouldntHaveExpired() != true )
            authenticate()
        if ( authenticate_token?.shouldntHaveExpired() != true )
            return null
        authorize_token?.let {
            if ( it.shouldntHaveExpired() )
                return authorize_token
        }

        var connection: HttpsURLConnection? = null
        var httpStatusCode = 0
        try {
            val u = URL(atzBaseURL)
            connection = u.openConnection() as HttpsURLConnection
            connection!!.doOutput = true
            connection!!.requestMethod = "POST"
            connection!!.setRequestProperty("Content-Type", "application/json")
            connection!!.setRequestProperty("Accept", "application/json")
            connection!!.connect()
            val os: OutputStream = connection!!.outputStream
            val osw = OutputStreamWriter(os, "UTF-8")
            val jsn = JSONObject()
            // orgCode is the first org's code from the authentication token, or null when it has
            // no orgs.
            jsn.put("authentication_token", authenticate_token?.access_token)
            jsn.put("org_code", authenticate_token?.orgCode)
            jsn.put("grant_type", "authorization_code")
            osw.write(jsn.toString())
            osw.flush()
            osw.close()
            httpStatusCode = connection!!.responseCode
            lastRespCode = httpStatusCode
            val s: InputStream = connection!!.inputStream

            val scanner = Scanner(s).useDelimiter("\\A")
            val tokenStr: String = if (scanner.hasNext()) scanner.next() else ""
            if ("" == tokenStr)
            {
                Log.e(TAG, "authorize():: empty token received")
                lastErr = "Empty Authorization token."
                this.authorize_token = null
            } else
            {
                this.authorize_token = ACAuthorizationToken(tokenStr)
            }
        } catch (fnf: FileNotFoundException)
        {
            Log.e(TAG, "authorize():: fileNotFound = " + fnf.message)
            lastErr = "failed to authorize: connection was null " + fnf.message
            if (connection != null)
            {
                val s: InputStream = connection.errorStream
                val scanner = Scanner(s).useDelimiter("\\A")
                if (scanner.hasNext()) info = scanner.next() else info = ""
                Log.e(TAG, "info = $info")
                fnf.printStackTrace()
                lastErr = "authorize FileNotFoundException: " + info
            }
        } catch (ex: Exception)
        {
            Log.e(TAG, "major error = " + ex.message)
            ex.printStackTrace()
            lastErr = "authorize Exception: " + ex.message
        }
        // authorize_token is not cleared before the request, so a failed request returns whatever
        // was cached before, which may be null.
        return authorize_token
    }

    // -------------------------------- private helpers ------------------------------------------
    private fun getHash(ctx: Context?): String
    {
        if (ctx == null)
            return ""

        val pm = ctx.packageManager
        val packageName = ctx.packageName
        // From API 28 signing certificates come from signingInfo, and older releases use the
        // signatures field.
        val flags = if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
            PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        var packageInfo: PackageInfo? = null
        try { packageInfo = pm.getPackageInfo(packageName, flags) } catch (e: PackageManager.NameNotFoundException) { e.printStackTrace() } //---just in case...
        if (packageInfo == null)
            return ""
        val signatures: Array<Signature> = if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
            packageInfo.signingInfo!!.apkContentsSigners else packageInfo.signatures!!
        if (signatures.isEmpty())
            return ""

        // Only the first signer is fingerprinted.
        val cert = signatures[0].toByteArray()
        val input: InputStream = ByteArrayInputStream(cert)
        var cf: CertificateFactory? = null
        try { cf = CertificateFactory.getInstance("X509") } catch (e: CertificateException) { e.printStackTrace() }

        var c: X509Certificate? = null
        cf?.let {
            try { c = it.generateCertificate(input) as X509Certificate } catch (e: CertificateException) { e.printStackTrace() }
        }

        var hexString = ""
        c?.let {
            try {
                // The digest covers the DER-encoded certificate. For example, a 20-byte SHA-1
                // result becomes 20 two-digit hex pairs joined by colons. Any failure here or
                // above leaves the result "".
                val md = MessageDigest.getInstance("SHA1")
                val publicKey = md.digest(it.encoded)
                hexString = byte2HexFormatted(publicKey)
            } catch (e: Exception) { e.printStackTrace() }
        }

        return hexString
    }

    private fun retrieveDeviceModel(): String
    {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The check is case-sensitive. For example, manufacturer "Maker" with model "Maker Z1"
        // stays "Maker Z1", while model "Z1" becomes "Maker Z1".
        return if (model.startsWith(manufacturer))
        {
            model
        } else
        {
            "$manufacturer $model"
        }
    }

    companion object
    {
        private const val TAG = "ACAuthClient"
        // ---------------------------- class methods ------------------------------------------------
        fun byte2HexFormatted(arr: ByteArray?): String
        {
            // A null array gives the literal "00" rather than an empty string.
            if (arr == null)
                return "00"
            val str = StringBuilder(arr.size * 2)
            for (i in arr.indices) {
                // Negative bytes sign-extend, so -1 gives "ffffffff" and is cut to its last two
                // digits, "ff". A single digit such as "a" for 10 is zero-padded to "0a". Thus
                // [10, -1] yields "0A:FF".
                var h = Integer.toHexString(arr[i].toInt())
                val l = h.length
                if (l == 1) h = "0$h"
                if (l > 2) h = h.substring(l - 2, l)
                str.append(h.uppercase(Locale.getDefault()))
                if (i < arr.size - 1) str.append(':')
            }
            return str.toString()
        }
    }
}
