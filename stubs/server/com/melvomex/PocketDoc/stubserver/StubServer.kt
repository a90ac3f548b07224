/*
 * PocketDoc stub server: a small working stand-in, on https://localhost, for the servers the app
 * talks to that can't be had here. It is test code, not part of the app. It serves:
 *  - sign-in, a plain stand-in that only issues tokens: POST /authenticate/client, POST /authorize;
 *  - the CC content API: GET /1/app/{client_id} (the shipped src/main/assets/cc/app.json, announcing
 *    the newest version folder under stubs/data/cc/) and GET /1/version/{new}/partial-zip/{curr}
 *    (a zip built at request time from stubs/data/cc/{new}/);
 *  - the symptom-content repository: GET /datarepo/2.0/{locale}/android/{app_code}/{ver}/{timestamp},
 *    signed with the key pair of src/main/assets/cc/locales_shipped.json; a zip of the files of
 *    stubs/data/sc/{locale}/ that stubs/data/sc/index.json marks newer than {timestamp};
 *  - the find-a-doctor API under /cf/ over stubs/data/cf.json, with placeholder photos.
 * At start it makes a self-signed certificate for localhost with the JDK's keytool (PKCS12, password
 * "changeit", default target/stub-tls/stub.p12) unless the file exists; the app's JVM trusts it with
 * -Djavax.net.ssl.trustStore=<that file> -Djavax.net.ssl.trustStorePassword=changeit.
 * Tests: StubServer.start(port = 0) ... stop(). Standalone (port 8443, until killed):
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.melvomex.PocketDoc.stubserver.StubServer
 */
package com.melvomex.PocketDoc.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class StubServer private constructor(port: Int, val keyStore: File, val projectDir: File) {

    /** Every sign-in (authenticate and authorize) is refused with 401 while this is set. */
    @Volatile var refuseSignIn = false

    /** While set, /1/app reports that the newer content needs app version 9.0.0 (and that 9.0.0 is live). */
    @Volatile var contentNeedsNewerApp = false

    private val data = File(projectDir, "stubs/data")
    private val assets = File(projectDir, "src/main/assets")
    private val gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()
    private val authenticationTokens = ConcurrentHashMap<String, Long>()   // token -> expiry, ms
    private val authorizationTokens = ConcurrentHashMap<String, Long>()
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
    private val server: HttpsServer =
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "https://localhost:$port/"

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext(keyStore))
        server.createContext("/") { ex -> handle(ex) }
        server.executor = executor
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    // ------------------------------------------------------------------------------ dispatch

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val seg = path.trim('/').split('/').map { decode(it) }
            val get = ex.requestMethod == "GET"
            when {
                ex.requestMethod == "POST" && path == "/authenticate/client" -> authenticate(ex)
                ex.requestMethod == "POST" && path == "/authorize" -> authorize(ex)
                get && seg.size == 3 && seg[0] == "1" && seg[1] == "app" -> app(ex, seg[2])
                get && seg.size == 5 && seg[0] == "1" && seg[1] == "version" && seg[3] == "partial-zip" ->
                    partialZip(ex, seg[2], seg[4])
                get && seg.size == 7 && seg[0] == "datarepo" && seg[1] == "2.0" && seg[3] == "android" ->
                    symptomContent(ex, seg)
                get && seg[0] == "cf" -> findADoctor(ex, seg.drop(1))
                else -> error(ex, 404, "not_found", "no such endpoint: ${ex.requestMethod} $path")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try { error(ex, 500, "server_error", e.toString()) } catch (ignored: Exception) { }
        } finally {
            println("${ex.requestMethod} ${ex.requestURI.rawPath} ${ex.responseCode}")
            ex.close()
        }
    }

    // ------------------------------------------------------------------------------ sign-in

    private fun authenticate(ex: HttpExchange) {
        val body = readJson(ex)
        if (refuseSignIn) return error(ex, 401, "invalid_client", "sign-in is refused (test switch)")
        if (body == null) return error(ex, 401, "invalid_request", "the body is not a JSON object")
        val missing = listOf("grant_type", "source_identifier", "client_id").filter { body.str(it).isNullOrBlank() } +
            listOf("app_key_hash").filter { body.str(it) == null }
        if (missing.isNotEmpty()) return error(ex, 401, "invalid_request", "missing: " + missing.joinToString())
        if (body.str("grant_type") != "client") return error(ex, 401, "unsupported_grant_type", "grant_type must be client")
        val token = "atc-" + UUID.randomUUID()
        authenticationTokens[token] = System.currentTimeMillis() + TOKEN_SECONDS * 1000
        json(ex, 200, obj("authentication" to obj(
            "access_token" to token,
            "expires_in" to TOKEN_SECONDS,
            "orgs" to arr(obj("org_code" to ORG_CODE, "org_name" to ORG_NAME)))))
    }

    private fun authorize(ex: HttpExchange) {
        val body = readJson(ex)
        if (refuseSignIn) return error(ex, 401, "invalid_client", "sign-in is refused (test switch)")
        if (body == null) return error(ex, 401, "invalid_request", "the body is not a JSON object")
        val missing = listOf("authentication_token", "org_code", "grant_type").filter { body.str(it).isNullOrBlank() }
        if (missing.isNotEmpty()) return error(ex, 401, "invalid_request", "missing: " + missing.joinToString())
        if (body.str("grant_type") != "authorization_code")
            return error(ex, 401, "unsupported_grant_type", "grant_type must be authorization_code")
        if (!valid(authenticationTokens, body.str("authentication_token")))
            return error(ex, 401, "invalid_grant", "unknown or expired authentication_token")
        if (body.str("org_code") != ORG_CODE) return error(ex, 401, "invalid_grant", "unknown org_code")
        val token = "atz-" + UUID.randomUUID()
        authorizationTokens[token] = System.currentTimeMillis() + TOKEN_SECONDS * 1000
        json(ex, 200, obj("authorization" to obj(
            "access_token" to token,
            "expires_in" to TOKEN_SECONDS,
            "user_id" to "stub-user",
            "role_list" to arr("client"),
            "org_privileges" to arr("content.read", "directory.read"),
            "org_code" to ORG_CODE)))
    }

    private fun bearerOk(ex: HttpExchange): Boolean {
        val h = ex.requestHeaders.getFirst("Authorization") ?: return false
        return h.startsWith("Bearer ") && valid(authorizationTokens, h.removePrefix("Bearer ").trim())
    }

    private fun valid(tokens: Map<String, Long>, token: String?): Boolean =
        token != null && (tokens[token] ?: 0L) > System.currentTimeMillis()

    // ------------------------------------------------------------------------------ CC content API

    /** The shipped app definition, with the newest version folder as the published version of its language. */
    private fun app(ex: HttpExchange, clientId: String) {
        if (!bearerOk(ex)) return error(ex, 401, "unauthorized", "a valid Bearer token is required")
        val app = JsonParser.parseString(File(assets, "cc/app.json").readText()).asJsonObject
        if (app.str("client_id") != clientId) return error(ex, 404, "not_found", "no app $clientId")
        val newest = data.resolve("cc").listFiles()?.filter { it.isDirectory && it.name.all(Char::isDigit) }
            ?.maxByOrNull { it.name.toInt() }
        if (newest != null) {
            val ver = JsonParser.parseString(File(newest, "ver.json").readText()).asJsonObject
            val lang = app.getAsJsonArray("languages").map { it.asJsonObject }
                .firstOrNull { it.str("lang").equals(ver.str("lang"), ignoreCase = true) }
            if (lang != null) {
                val def = lang.getAsJsonObject("pub_ver_def")?.deepCopy() ?: JsonObject()
                def.addProperty("id", ver.get("id").asInt)
                def.addProperty("modified", ver.get("modified").asLong)
                def.addProperty("partial", true)
                if (contentNeedsNewerApp) {
                    def.add("app_ver_and_def", obj("versionString" to NEWER_APP_VERSION))
                    app.add("live_app_ver_and_def", obj("versionString" to NEWER_APP_VERSION))
                }
                lang.addProperty("pub_ver", ver.get("id").asInt)
                lang.add("pub_ver_def", def)
            }
        }
        json(ex, 200, obj("data" to app))
    }

    /** Every file of stubs/data/cc/{new}/, laid out as the app unpacks it under filesDir/cc/<lang>/. */
    private fun partialZip(ex: HttpExchange, newId: String, currId: String) {
        if (!bearerOk(ex)) return error(ex, 401, "unauthorized", "a valid Bearer token is required")
        val dir = File(data, "cc/$newId")
        if (!newId.all(Char::isDigit) || !currId.all(Char::isDigit) || !dir.isDirectory)
            return error(ex, 404, "not_found", "no version $newId")
        val zip = zipOf(dir.walkTopDown().filter { it != dir }.sortedBy { it.path }
            .map { it.relativeTo(dir).invariantSeparatorsPath + (if (it.isDirectory) "/" else "") to it }.toList())
        bytes(ex, 200, "application/zip", zip)
    }

    // ------------------------------------------------------------------------------ symptom content

    private fun symptomContent(ex: HttpExchange, seg: List<String>) {
        val locale = seg[2]
        val q = query(ex)
        val key = q["key"]
        val token = q["token"]
        val secs = q["timestamp"]
        if (key.isNullOrEmpty() || token.isNullOrEmpty() || secs.isNullOrEmpty())
            return error(ex, 403, "forbidden", "token, key and timestamp are required")
        val shipped = JsonParser.parseString(File(assets, "cc/locales_shipped.json").readText()).asJsonObject
        val pair = shipped.getAsJsonArray("supported_locales").map { it.asJsonObject }
            .firstOrNull { it.str("pub_key") == key && it.str("scapi_locale") == locale }
            ?: return error(ex, 403, "forbidden", "unknown key for $locale")
        // Signed as SCContentProvider.requestUpdate does: HMAC-SHA256(mac_key, "pub_key|<path>|<secs>"),
        // with the path from "datarepo/" on, Base64 (no wrap), URL-encoded in the query.
        val path = ex.requestURI.rawPath.removePrefix("/")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(pair.str("mac_key")!!.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val expected = Base64.getEncoder().encodeToString(mac.doFinal("$key|$path|$secs".toByteArray(Charsets.UTF_8)))
        if (!MessageDigest.isEqual(expected.toByteArray(), token.toByteArray()))
            return error(ex, 403, "forbidden", "bad token")
        val since = seg[6].toLongOrNull() ?: return error(ex, 400, "bad_request", "timestamp is not a number")
        val dir = File(data, "sc/$locale")
        val index = JsonParser.parseString(File(data, "sc/index.json").readText()).asJsonObject
        val files = index.getAsJsonArray(locale)?.map { it.asJsonObject }.orEmpty()
            .filter { it.get("modified").asLong > since }
            .map { File(dir, it.str("file")!!) }.filter { it.isFile }
        // Flat entries only: the app writes entries straight into filesDir/sc/<lang>/.
        bytes(ex, 200, "application/zip", zipOf(files.map { it.name to it }))
    }

    // ------------------------------------------------------------------------------ find a doctor

    private fun findADoctor(ex: HttpExchange, seg: List<String>) {
        if (seg.size == 3 && seg[0] == "img") return photo(ex, seg[1], seg[2])
        if (!bearerOk(ex)) return error(ex, 401, "unauthorized", "a valid Bearer token is required")
        val cf = JsonParser.parseString(File(data, "cf.json").readText()).asJsonObject
        val q = query(ex)
        val group = cf.str("ac_group")
        // A request for another ac_group sees no data.
        val list = { key: String -> if (q["ac_group"].isNullOrEmpty() || q["ac_group"] == group)
            cf.getAsJsonArray(key).map { it.asJsonObject } else emptyList() }
        val facilities = list("facilities").map { facility(it, group) }
        val byId = facilities.associateBy { it.get("id").asLong }
        val specialties = list("specialties")
        val insurances = list("insurances")
        val path = seg.joinToString("/")
        when {
            path == "contact/specialty-list" -> json(ex, 200, obj("data" to JsonArray().also { a -> specialties.forEach(a::add) }))
            path == "contact/insurance-list" -> json(ex, 200, obj("data" to JsonArray().also { a -> insurances.forEach(a::add) }))
            path == "facility/city-list" ->
                json(ex, 200, obj("data" to arr(*facilities.mapNotNull { it.str("city") }.distinct().sorted().toTypedArray())))
            path == "contacts" || path == "facilities" -> {
                var items = if (path == "contacts")
                    list("contacts").map { contact(it, group, byId, specialties, insurances) }
                else facilities
                val offices = { o: JsonObject -> if (path == "contacts") o.getAsJsonArray("office_defs").map { it.asJsonObject } else listOf(o) }
                q["search"]?.takeIf { it.isNotBlank() }?.let { s ->
                    items = items.filter { c -> listOf("title", "first_name", "last_name").any { c.str(it)?.contains(s, true) == true } }
                }
                q["allSpecialty"]?.takeIf { it.isNotBlank() }?.let { s ->
                    items = items.filter { c -> c.getAsJsonArray("specialties").any { it.asJsonObject.str("code").equals(s, true) } }
                }
                q["insurance"]?.toLongOrNull()?.takeIf { it != 0L }?.let { id ->
                    items = items.filter { c -> c.getAsJsonArray("insurance_defs").any { it.asJsonObject.get("id").asLong == id } }
                }
                q["city"]?.takeIf { it.isNotBlank() }?.let { s ->
                    items = items.filter { c -> offices(c).any { it.str("city").equals(s, true) } }
                }
                q["type"]?.takeIf { it.isNotBlank() }?.let { s -> items = items.filter { it.str("type").equals(s, true) } }
                // Origin: lat+lon, else a zip that one of the locations has; an unknown zip matches nothing.
                var origin = q["lat"]?.toDoubleOrNull()?.let { la -> q["lon"]?.toDoubleOrNull()?.let { lo -> la to lo } }
                val zip = q["zip"]?.takeIf { it.isNotBlank() }
                if (origin == null && zip != null) {
                    origin = facilities.firstOrNull { it.str("zip") == zip }?.let { it.str("latitude")!!.toDouble() to it.str("longitude")!!.toDouble() }
                    if (origin == null) items = emptyList()
                }
                val from = origin
                items = if (from != null) {
                    items.onEach { c ->
                        val d = offices(c).minOfOrNull { miles(from, it.str("latitude")!!.toDouble() to it.str("longitude")!!.toDouble()) }
                        if (d != null) {
                            c.addProperty("distance", String.format(Locale.US, "%.1f", d))
                            c.addProperty("distance_val", d)
                        }
                    }.sortedBy { it.get("distance_val")?.asDouble ?: Double.MAX_VALUE }
                } else items.sortedWith(compareBy({ it.str("last_name") ?: it.str("title") }, { it.str("first_name") }))
                paged(ex, items, q)
            }
            seg.size == 2 && (seg[0] == "contact" || seg[0] == "facility") -> {
                val id = seg[1].toLongOrNull()
                val item = if (seg[0] == "facility") byId[id]
                else cf.getAsJsonArray("contacts").map { it.asJsonObject }.firstOrNull { it.get("id").asLong == id }
                    ?.let { contact(it, group, byId, specialties, insurances) }
                if (item == null) error(ex, 404, "not_found", "no ${seg[0]} ${seg[1]}") else json(ex, 200, obj("data" to item))
            }
            else -> error(ex, 404, "not_found", "no such endpoint: /cf/$path")
        }
    }

    /** 1-based pages; no page means page 1. */
    private fun paged(ex: HttpExchange, items: List<JsonObject>, q: Map<String, String>) {
        val limit = q["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: PAGE_SIZE
        val page = q["page"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        val slice = items.drop((page - 1) * limit).take(limit)
        json(ex, 200, obj("data" to JsonArray().also { a -> slice.forEach(a::add) },
            "count" to items.size, "page" to page, "limit" to limit))
    }

    private fun facility(f: JsonObject, group: String?): JsonObject = f.deepCopy().apply {
        addProperty("ac_group", group)
        addProperty("ac_type", "facility")
        addProperty("published", true)
        addProperty("image_url", baseUrl + "cf/img/facility/" + get("id").asLong + ".png")
    }

    private fun contact(c: JsonObject, group: String?, facilities: Map<Long, JsonObject>,
                        specialties: List<JsonObject>, insurances: List<JsonObject>): JsonObject {
        val id = c.get("id").asLong
        val out = JsonObject()
        for ((k, v) in c.entrySet()) if (k !in setOf("specialties", "insurances", "offices", "languages", "info")) out.add(k, v)
        val specs = c.getAsJsonArray("specialties").map { code -> specialties.first { it.str("code") == code.asString } }
        val offices = c.getAsJsonArray("offices").mapNotNull { facilities[it.asLong] }
        out.addProperty("title", "${c.str("first_name")} ${c.str("last_name")}, ${c.str("degree")}")
        out.addProperty("short_title", "Dr. ${c.str("last_name")}")
        out.addProperty("subtitle", specs.joinToString(", ") { it.str("description")!! })
        out.addProperty("ac_group", group)
        out.addProperty("ac_type", "contact")
        out.addProperty("type", "provider")
        out.addProperty("published", true)
        out.addProperty("office_phone", offices.firstOrNull()?.str("office_phone"))
        out.addProperty("image_url", baseUrl + "cf/img/contact/$id.png")
        out.add("specialties", JsonArray().also { a -> specs.forEach(a::add) })
        out.add("insurance_defs", JsonArray().also { a ->
            c.getAsJsonArray("insurances").forEach { i -> insurances.firstOrNull { it.get("id").asLong == i.asLong }?.let(a::add) } })
        out.add("office_defs", JsonArray().also { a -> offices.forEach(a::add) })
        out.add("languages", JsonArray().also { a -> c.getAsJsonArray("languages").forEach { a.add(obj("name" to it.asString, "description" to it.asString)) } })
        out.add("info", JsonArray().also { a ->
            c.getAsJsonArray("info").forEach { i -> a.add(i.asJsonObject.deepCopy().apply { addProperty("contact_id", id) }) } })
        return out
    }

    /** A plain solid PNG, its colour picked from the id. */
    private fun photo(ex: HttpExchange, kind: String, file: String) {
        val id = file.removeSuffix(".png").toLongOrNull()
        if ((kind != "contact" && kind != "facility") || id == null || !file.endsWith(".png"))
            return error(ex, 404, "not_found", "no image $kind/$file")
        val colours = if (kind == "contact") intArrayOf(0x5C6BC0, 0x26A69A, 0xEF6C00, 0x8D6E63, 0xAB47BC, 0x42A5F5)
        else intArrayOf(0x546E7A, 0x7CB342, 0x3949AB, 0xD81B60, 0x00897B)
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 96) for (y in 0 until 96) img.setRGB(x, y, colours[(id % colours.size).toInt()])
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        bytes(ex, 200, "image/png", out.toByteArray())
    }

    private fun miles(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val r = Math.toRadians(1.0)
        val h = sin((b.first - a.first) * r / 2).pow(2) +
            cos(a.first * r) * cos(b.first * r) * sin((b.second - a.second) * r / 2).pow(2)
        return 2 * 3958.8 * asin(sqrt(h))
    }

    // ------------------------------------------------------------------------------ helpers

    private fun zipOf(entries: List<Pair<String, File>>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, file) in entries) {
                zip.putNextEntry(ZipEntry(name))
                if (file.isFile) file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private fun readJson(ex: HttpExchange): JsonObject? = try {
        JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject
    } catch (e: Exception) { null }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
        }

    private fun decode(s: String): String = try { URLDecoder.decode(s, "UTF-8") } catch (e: IllegalArgumentException) { s }

    private fun json(ex: HttpExchange, code: Int, body: JsonElement) =
        bytes(ex, code, "application/json; charset=utf-8", gson.toJson(body).toByteArray(Charsets.UTF_8))

    private fun error(ex: HttpExchange, code: Int, error: String, description: String) =
        json(ex, code, obj("error" to error, "error_description" to description))

    private fun bytes(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        for ((k, v) in pairs) when (v) {
            null -> add(k, null)
            is JsonElement -> add(k, v)
            is Number -> addProperty(k, v)
            is Boolean -> addProperty(k, v)
            else -> addProperty(k, v.toString())
        }
    }

    private fun arr(vararg values: String): JsonArray = JsonArray().apply { values.forEach(::add) }

    private fun arr(vararg values: JsonObject): JsonArray = JsonArray().apply { values.forEach(::add) }

    companion object {
        const val PASSWORD = "changeit"
        const val DEFAULT_KEYSTORE = "target/stub-tls/stub.p12"
        const val DEFAULT_PORT = 8443
        const val NEWER_APP_VERSION = "9.0.0"
        const val ORG_CODE = "PD"
        const val ORG_NAME = "PocketDoc"
        private const val TOKEN_SECONDS = 3600
        private const val PAGE_SIZE = 25

        /** Starts a server on [port] (0 = a free port); paths are relative to [projectDir]. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, keyStore: File = File(DEFAULT_KEYSTORE), projectDir: File = File(".")): StubServer {
            makeKeyStore(keyStore)
            return StubServer(port, keyStore, projectDir)
        }

        /** Serves on port 8443 until killed; optional arguments: port, key store file. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toInt() ?: DEFAULT_PORT, File(args.getOrNull(1) ?: DEFAULT_KEYSTORE))
            println("Stub server on ${server.baseUrl}; trust store ${server.keyStore.absolutePath} (password $PASSWORD)")
            Thread.currentThread().join()
        }

        /** A self-signed certificate for localhost, made by the JDK's keytool unless the file exists. */
        private fun makeKeyStore(file: File) {
            if (file.exists()) return
            val dir = file.absoluteFile.parentFile.apply { mkdirs() }
            val tmp = File(dir, "${file.name}.${UUID.randomUUID()}.tmp")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", tmp.path, "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start()
            val output = p.inputStream.readBytes().toString(Charsets.UTF_8)
            check(p.waitFor() == 0) { "keytool failed: $output" }
            try { Files.move(tmp.toPath(), file.toPath()) } catch (e: FileAlreadyExistsException) { tmp.delete() }
        }

        private fun sslContext(file: File): SSLContext {
            val ks = KeyStore.getInstance("PKCS12")
            file.inputStream().use { ks.load(it, PASSWORD.toCharArray()) }
            // SunJSSE by name: a test JVM may have put another provider (Conscrypt) first.
            val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
            kmf.init(ks, PASSWORD.toCharArray())
            return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        }
    }
}
