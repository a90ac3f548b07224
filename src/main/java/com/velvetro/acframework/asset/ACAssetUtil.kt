/*
 * Reads and writes app data as bytes, strings or JSON under the app's internal files directory,
 * with an optional subdirectory and an optional language folder. Every read and write ends in
 * getFileBytes or putFileBytes, and both build their relative path through buildFilePath and
 * buildBasePath, so a path written by one resolves the same way for the other. Reads prefer a file
 * in filesDir, then fall back to the APK assets at the same relative path, then to the
 * language-free version. Writes go only to filesDir. Failures are logged or printed and show up as
 * a null result or a silent no-op, not as an exception.
 */
package com.velvetro.acframework.asset

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

private const val TAG = "ACAssetUtil"
/**
 * Sentinel language meaning "no language folder"; it is compared case-insensitively, so "nolang"
 * also selects the plain directory.
 */
const val NOLANG = "NOLANG"

/**
 * Returns null for null input, for text that fails to parse, and for valid JSON whose top-level
 * value is not an object, because the failed cast is caught along with parse errors.
 */
fun stringToJSONObj(inStr: String?): JSONObject? {
    var jso: JSONObject? = null
    if (inStr != null) {
        try {
            jso = JSONTokener(inStr).nextValue() as JSONObject
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return jso
}

fun getFileJSON(ctx: Context, fileName: String): JSONObject? {
    return getFileJSON(ctx, null, fileName, NOLANG)
}

fun getFileJSON(ctx: Context, directory: String?, fileName: String): JSONObject? {
    return getFileJSON(ctx, directory, fileName, NOLANG)
}

/**
 * Decodes the bytes with the platform default charset; a missing file, a top-level array or a
 * scalar all yield null.
 */
fun getFileJSON(ctx: Context, directory: String?, fileName: String, lang: String): JSONObject? {
    val bytes = getFileBytes(ctx, directory, fileName, lang)
    var jso: JSONObject? = null
    if (bytes != null) {
        try {
            jso = JSONTokener(String(bytes)).nextValue() as JSONObject
        } catch (e: Exception) {
            Log.e(TAG, "getFileJSON tokener error: ${e.message}")
            e.printStackTrace()
        }
    }
    return jso
}

fun getFileJSONArray(ctx: Context, fileName: String): JSONArray? {
    return getFileJSONArray(ctx, null, fileName, NOLANG)
}

@JvmOverloads
fun getFileJSONArray(ctx: Context, directory: String?, fileName: String, lang: String = NOLANG): JSONArray? {
    val bytes = getFileBytes(ctx, directory, fileName, lang)
    var jsa: JSONArray? = null
    if (bytes != null) {
        try {
            jsa = JSONTokener(String(bytes)).nextValue() as JSONArray
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return jsa
}

fun putFileJSON(ctx: Context, fileName: String, jso: JSONObject) {
    putFileJSON(ctx, null, fileName, jso)
}

fun putFileJSON(ctx: Context, directory: String?, fileName: String, jso: JSONObject) {
    putFileJSON(ctx, directory, fileName, NOLANG, jso)
}

fun putFileJSON(ctx: Context, directory: String?, fileName: String, lang: String, jso: JSONObject) {
    // Serializes compactly via toString and encodes as UTF-8, the default charset of Kotlin's
    // toByteArray.
    putFileBytes(ctx, directory, fileName, lang, jso.toString().toByteArray())
}

fun getFileString(ctx: Context, fileName: String): String? {
    return getFileString(ctx, null, fileName, NOLANG)
}

fun getFileString(ctx: Context?, directory: String?, fileName: String): String? {
    return getFileString(ctx, directory, fileName, NOLANG)
}

fun getFileString(ctx: Context?, directory: String?, fileName: String, lang: String): String? {
    val bytes = getFileBytes(ctx, directory, fileName, lang)
    return if (bytes != null) String(bytes) else null
}

fun putFileString(ctx: Context, fileName: String, contents: String) {
    putFileString(ctx, null, fileName, NOLANG, contents)
}

fun putFileString(ctx: Context, directory: String, fileName: String, contents: String) {
    putFileString(ctx, directory, fileName, NOLANG, contents)
}

fun putFileString(ctx: Context, directory: String?, fileName: String, lang: String, contents: String) {
    putFileBytes(ctx, directory, fileName, lang, contents.toByteArray())
}

fun getFileBytes(ctx: Context, fileName: String): ByteArray? {
    return getFileBytes(ctx, null, fileName, NOLANG)
}

fun getFileBytes(ctx: Context?, directory: String?, fileName: String): ByteArray? {
    return getFileBytes(ctx, directory, fileName, NOLANG)
}

/**
 * Lookup order for lang "fr" is filesDir/dir/fr/name, then asset dir/fr/name, then, by recursion,
 * filesDir/dir/name and asset dir/name. A local file therefore shadows a bundled asset at the same
 * path. Returns null when ctx is null, when nothing is found, or when reading throws an
 * IOException.
 */
fun getFileBytes(ctx: Context?, directory: String?, fileName: String, lang: String): ByteArray? {
    if (ctx == null) {
        return null
    }
    val path = buildFilePath(directory, fileName, lang)
    val file = File(ctx.filesDir, path)
    val out = ByteArrayOutputStream()

    val buffer = ByteArray(4096)
    var bytesRead: Int
    // Only existence is checked, so a local file that exists but fails to read ends in null
    // without trying the asset.
    if (file.exists()) {
        var inStream: InputStream? = null
        try {
            inStream = FileInputStream(file)
            bytesRead = inStream.read(buffer)
            while (bytesRead != -1) {
                out.write(buffer, 0, bytesRead)
                bytesRead = inStream.read(buffer)
            }
            // The array is copied out before finally closes the streams, so closing does not
            // affect the returned value.
            return out.toByteArray()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                inStream?.close()
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    } else {
        val assets = ctx.assets
        val base = buildBasePath(directory, lang)
        // Existence is tested by listing the asset's folder, because AssetManager.open would throw
        // for a missing asset.
        if (assetsExists(assets, base, fileName)) {
            var inStream: InputStream? = null
            try {
                inStream = assets.open(path)
                bytesRead = inStream.read(buffer)
                while (bytesRead != -1) {
                    out.write(buffer, 0, bytesRead)
                    bytesRead = inStream.read(buffer)
                }
                return out.toByteArray()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    inStream?.close()
                    out.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (!lang.equals(NOLANG, true)) {
            // fall back to the file without a language
            return getFileBytes(ctx, directory, fileName, NOLANG)
        }
    }
    // Reached after a read threw, or when no language-free local file or asset exists; the
    // language fallback above returns early.
    Log.e(TAG, "FILE: [$lang/]$directory/$fileName not found.")
    return null
}

fun putFileBytes(ctx: Context, fileName: String, contents: ByteArray) {
    putFileBytes(ctx, null, fileName, NOLANG, contents)
}

fun putFileBytes(ctx: Context, directory: String, fileName: String, contents: ByteArray) {
    putFileBytes(ctx, directory, fileName, NOLANG, contents)
}

/**
 * An existing file is overwritten, since FileOutputStream truncates it. Only the base directory is
 * created, so a fileName with its own subfolder needs that folder to exist already. Errors are
 * printed and swallowed, so callers cannot tell whether the write succeeded.
 */
fun putFileBytes(ctx: Context?, directory: String?, fileName: String, lang: String, contents: ByteArray) {
    if (ctx != null) {
        val path = buildFilePath(directory, fileName, lang)
        val file = File(ctx.filesDir, path)

        var outStream: OutputStream? = null
        try {
            val baseDir = File(ctx.filesDir, buildBasePath(directory, lang))
            baseDir.mkdirs()
            // createNewFile returns false for an existing file without failing; the stream below
            // truncates it either way.
            file.createNewFile()
            outStream = FileOutputStream(file)
            outStream.write(contents)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                outStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    } else {
        Log.e(TAG, "NULL CONTEXT in putFileBytes")
    }
}

/**
 * Always uses NOLANG, so the result is directory/fileName, or just fileName when directory is
 * empty.
 */
fun buildFilePath(ctx: Context, directory: String, fileName: String): String {
    val base = buildBasePath(directory, NOLANG)
    return if (base.isEmpty()) {
        fileName
    } else {
        base + File.separator + fileName
    }
}

/**
 * For example, directory "levels", file "a.json" and lang "fr" give "levels/fr/a.json"; with
 * NOLANG the result is "levels/a.json".
 */
fun buildFilePath(directory: String?, fileName: String, lang: String): String {
    val base = buildBasePath(directory, lang)
    return if (base.isEmpty()) {
        fileName
    } else {
        base + File.separator + fileName
    }
}

/**
 * Returns directory for a null or NOLANG lang, "" when both are null, and directory plus separator
 * plus lang otherwise.
 */
fun buildBasePath(directory: String?, lang: String?): String {
    if (lang != null || directory != null) {
        if (lang == null || lang.equals(NOLANG, true)) {
            if (directory != null) {
                return directory
            }
        } else {
            // A null directory makes the result start with the separator: lang "fr" gives "/fr".
            var dir = directory ?: ""
            dir += File.separator + lang
            return dir
        }
    }
    return ""
}

/**
 * Moves any folder part of fileName onto the directory, lists that asset folder and looks for the
 * bare name. For example, base "levels" and "sub/a.json" list "levels/sub" and look for "a.json".
 * Any IOException counts as absent.
 */
private fun assetsExists(am: AssetManager, fullDirectory: String, fileName: String): Boolean {
    var directory = fullDirectory
    var filename = fileName
    val slash = filename.lastIndexOf("/")
    if (slash > -1) {
        directory += File.separator + filename.substring(0, slash)
        filename = filename.substring(slash + 1)
    }
    try {
        val list = am.list(directory)
        return list != null && list.contains(filename)
    } catch (e: IOException) {
        e.printStackTrace()
    }

    return false
}
