/*
 * Reads content for one language from the app's asset store, turns it into model objects, and
 * unpacks zip archives into that language's storage. Each lookup joins a directory (here always
 * "cc"), a relative file name such as "menu/7.json" and api_lang_code, then passes them with the
 * host activity to the asset helpers. JSON is parsed either by Gson into model classes or by the
 * models' own JSONObject constructors. No call keeps a cache, so every getter reads the file again
 * and reflects what is on disk at that moment.
 */
package com.velvetro.ccframework.ccapi

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.asset.buildBasePath
import com.velvetro.acframework.asset.buildFilePath
import com.velvetro.acframework.asset.getBitmap
import com.velvetro.acframework.asset.getFileJSON as assetFileJSON
import com.velvetro.acframework.asset.getFileString as assetFileString
import com.velvetro.acframework.asset.putFileBytes
import com.velvetro.acframework.asset.setDrawable
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataApp
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataAppConfig
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataLanguage
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataManifest
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataVer
import com.velvetro.ccframework.ccapi.model.data.VersionRow
import com.velvetro.ccframework.ccapi.model.view.CCAPIAlert
import com.velvetro.ccframework.ccapi.model.view.CCAPIContact
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewModel
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewTemplate
import com.velvetro.ccframework.ccapi.model.view.CCAPIDataOnboardGroup
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.ccapi.model.view.CCAPIMustacheTemplate
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETriageOption
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Type
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * api_lang_code picks the language folder for every path built below. ccHost supplies the context
 * the asset helpers need and the verFlag that getApiVersionRows compares.
 */
class CCAPIContentProvider(val api_lang_code: String,
                           private val ccHost: CCHostActivity ) {

    /**
     * Application context, used only for its filesDir when building the unzip paths.
     */
    private val ctx: Context = ccHost.applicationContext

    /**
     * Version
     */
    val apiVer: CCAPIDataVer get() {
        // Read again on each access; when the helper gives null, an empty JSONObject is passed so
        // a model is still built.
        return CCAPIDataVer(getFileJSON("cc","ver.json") ?: JSONObject())
    }

    /**
     * App Config
     */
    val apiAppConfig: CCAPIDataAppConfig get() {
        // Same fallback as apiVer: a null result becomes an empty JSONObject, so this never
        // returns null.
        return CCAPIDataAppConfig(getFileJSON("cc","appConfig.json") ?: JSONObject())
    }

    /**
     * Manifest
     */
    fun getApiManifest(): CCAPIDataManifest {
        // Same empty-object fallback, so callers always get a manifest model.
        return CCAPIDataManifest(getFileJSON("cc","manifest.json") ?: JSONObject())
    }

    /**
     * Triage Options
     */
    fun getApiTriageOptions(): List<SCETriageOption>? {

        // Gson.fromJson returns null for a null string, so a missing triageOptions.json yields
        // null rather than an exception.
        val json = getFileString("cc","triageOptions.json")

        // The anonymous TypeToken subclass keeps the element type ArrayList<SCETriageOption>,
        // which a plain class literal would lose to erasure.
        val triageOptionsListType: Type = object : TypeToken<ArrayList<SCETriageOption>>() {}.type

        val gson = Gson()

        return gson.fromJson(json, triageOptionsListType)
    }

    /**
     * Builds the version picker rows from this language's entry in app.json, marking the row that
     * matches the status in ver.json.
     */
    fun getApiVersionRows(): ArrayList<CCRowData> {
        val json = getFileJSON("cc","app.json") ?: JSONObject()
        val appVers = CCAPIDataApp(json)

        // Null when app.json has no entry for this language; every ?: 0 below then treats each
        // version as absent, and the list comes back empty.
        val langVers: CCAPIDataLanguage? = appVers.findLanguage(api_lang_code)

        val ver_flag = ccHost.verFlag

        val verAPI: CCAPIDataVer = this.apiVer
        val currentVerStatus = verAPI.status
        // The mismatch is only logged. Selection below uses verAPI.status, not verFlag.
        if (ver_flag != verAPI.status)
            Log.e("CCAPIContentProvider", "getApiVersionRows():: ver_flag (" + ver_flag + ") != currentVerStatus(" + currentVerStatus + ")")

        val versions = ArrayList<CCRowData>()

        var vers: CCAPIDataVer
        var versionRow: VersionRow
        var row: CCRowData

        // Rows are added in a fixed order (Published, Preview, QA, Edit), each only when its id is
        // above zero. The row whose status equals the current status is selected and gets the
        // version appended. For example, pub_ver 12, status 70_RELEASED and major 3, minor 1, rev
        // 4 give "Published 12 3.1.4".
        if ((langVers?.pub_ver ?: 0) > 0) {
            vers = CCAPIDataVer()
            vers.id = langVers?.pub_ver ?: 0
            vers.status = "70_RELEASED"
            versionRow = VersionRow("Published " + vers.id, vers)
            if (currentVerStatus == "70_RELEASED") {
                versionRow.isSelected = true
                versionRow.displayName = versionRow.displayName + " " + verAPI.major + "." + verAPI.minor + "." + verAPI.rev
            }
            row = CCRowData(versionRow.displayName)
            // The VersionRow travels in the row's object so that getSelectedApiVersionRow can
            // recover it.
            row.`object` = versionRow
            versions.add(row)
        }

        if ((langVers?.prev_ver ?: 0) > 0) {
            vers = CCAPIDataVer()
            vers.id = langVers?.prev_ver ?: 0
            vers.status = "50_CL_QA"
            versionRow = VersionRow("Preview " + vers.id, vers)
            if (currentVerStatus == "50_CL_QA") {
                versionRow.isSelected = true
                versionRow.displayName = versionRow.displayName + " " + verAPI.major + "." + verAPI.minor + "." + verAPI.rev
            }
            row = CCRowData(versionRow.displayName)
            row.`object` = versionRow
            versions.add(row)
        }

        if ((langVers?.qa_ver ?: 0) > 0) {
            vers = CCAPIDataVer()
            vers.id = langVers?.qa_ver ?: 0
            vers.status = "30_QA"
            versionRow = VersionRow("QA " + vers.id, vers)
            if (currentVerStatus == "30_QA") {
                versionRow.isSelected = true
                versionRow.displayName = versionRow.displayName + " " + verAPI.major + "." + verAPI.minor + "." + verAPI.rev
            }
            row = CCRowData(versionRow.displayName)
            row.`object` = versionRow
            versions.add(row)
        }

        if ((langVers?.edit_ver ?: 0) > 0) {
            vers = CCAPIDataVer()
            vers.id = langVers?.edit_ver ?: 0
            vers.status = "10_EDIT"
            versionRow = VersionRow("Edit " + vers.id, vers)
            if (currentVerStatus == "10_EDIT") {
                versionRow.isSelected = true
                versionRow.displayName = versionRow.displayName + " " + verAPI.major + "." + verAPI.minor + "." + verAPI.rev
            }
            row = CCRowData(versionRow.displayName)
            row.`object` = versionRow
            versions.add(row)
        }

        return versions
    }

    /**
     * Rebuilds the whole list, which re-reads app.json and ver.json, and returns the first
     * selected row. The four statuses differ, so at most one row is selected; null means the
     * current status matches none.
     */
    fun getSelectedApiVersionRow(): VersionRow? {

        val versions = this.getApiVersionRows()
        for (x in 0 until versions.size) {
            val versionRow = versions[x].`object` as VersionRow?

            if (versionRow?.isSelected == true) {
                return versionRow
            }
        }
        return null
    }

    /**
     * CCAPI Menu
     */
    fun getApiMenu(contentId: Int?): CCAPIMenu? {

        // A null id returns null without reading any file.
        if( contentId != null ) {
            return getApiMenu(contentId.toString())
        }
        return null
    }

    /**
     * CCAPI Menu
     * @[id] system (debug) id of menu definition
     */
    fun getApiMenu(id: String?): CCAPIMenu? {

        // A null id is joined as the text "null", giving menu/null.json.
        val fileName = "menu/" + id + ".json"
        val json = getFileString("cc",fileName)

        val gson = Gson()

        return gson.fromJson(json, CCAPIMenu::class.java)
    }

    /**
     * CCAPI Contact
     * @[contentId] contact integer identifier
     */
    fun getApiContact(contentId: Int): CCAPIContact? {
        return getApiContact(contentId.toString())
    }

    /**
     * CCAPI Contact
     * @[id] string ID of contact
     */
    fun getApiContact(id: String?): CCAPIContact? {
        // A null id returns null before any path is built.
        if( id == null ) return null

        val filePath = "contact/" + id + ".json"
        val fileData = getFileString("cc", filePath)

        // A missing file returns null without calling Gson.
        if( fileData != null ) {
            val gson = Gson()
            return gson.fromJson(fileData, CCAPIContact::class.java)
        }
        return null
    }

    /**
     * CCAPIContactViewTemplate
     * @[contentId] contact view template integer identifier
     */
    fun getApiContactViewTemplate(contentId: Int): CCAPIContactViewTemplate? {
        return getApiContactViewTemplate(contentId.toString())
    }

    /**
     * CCAPIContactViewTemplate
     * @[id] string ID of contact view template
     */
    fun getApiContactViewTemplate(id: String?): CCAPIContactViewTemplate? {
        if( id == null ) return null

        val filePath = "contactView/" + id + ".json"
        val fileData = getFileString("cc", filePath)

        // A missing file returns null. A parsed template is also logged back out as JSON.
        if( fileData != null ) {
            val gson = Gson()
            val template = gson.fromJson(fileData, CCAPIContactViewTemplate::class.java)
            Log.i("TEMPLATE", "" + gson.toJson(template))
            return template
        }
        return null
    }

    /**
     * CCAPIContactViewModel
     * @[contactId] contact integer identifier
     * @[templateId] contact view template integer identifier
     */
    fun getApiContactViewModel(contactId: Int, templateId: Int): CCAPIContactViewModel? {

        val cId = contactId.toString()
        val tId = templateId.toString()

        return  getApiContactViewModel(cId, tId)
    }

    /**
     * CCAPIContactViewModel
     * @[contactId] contact string identifier
     * @[templateId] contact view template string identifier
     */
    fun getApiContactViewModel(contactId: String, templateId: String): CCAPIContactViewModel? {

        val contact = getApiContact(contactId)
        val template = getApiContactViewTemplate(templateId)

        // Both files are read even when the first is missing. The model exists only when both
        // parse to non-null objects.
        return if( contact != null && template != null ) CCAPIContactViewModel( contact, template ) else null
    }


    /**
     * @[contentId] alert integer identifier
     */
    fun getApiAlert(contentId: Int): CCAPIAlert? {
        return getApiAlert(contentId.toString())
    }

    /**
     * CCAPI Alert
     * @[id] string ID of alert
     */
    fun getApiAlert(id: String): CCAPIAlert? {

        // Any exception is printed and turned into null: a missing file, bad JSON, or a host that
        // is not an ACHostActivity.
        try {
            val filePath = "alert/" + id + ".json"
            val fileData = getFileString("cc", filePath)

            Log.i("CCAPIContentProvider", "getApiAlert: Alert = $fileData")

            // Needs ccHost to also be an ACHostActivity; otherwise the cast throws and the catch
            // below returns null.
            val alert = CCAPIAlert(ccHost as ACHostActivity)

            alert.fromJSON(JSONObject(fileData))

            return alert
        } catch( e: Exception ) {
            e.printStackTrace()
        }
        return null
    }

    fun getApiMustacheTemplate( contentId: Int ): CCAPIMustacheTemplate? {
        return getApiMustacheTemplate( contentId.toString() )
    }

    fun getApiMustacheTemplate( id: String ): CCAPIMustacheTemplate? {

        val filePath = "mustache/" + id + ".json"
        // There is no null check here; a missing file reaches Gson as null and comes back as a
        // null template.
        val fileData = getFileString("cc", filePath)

        val gson = Gson()
        val template = gson.fromJson(fileData, CCAPIMustacheTemplate::class.java)
        Log.i("TEMPLATE", "" + gson.toJson(template))
        return template

    }


    /**
     * CCAPI Onboard Group
     */
    fun getApiAppOnboarding(contentId: Int?): CCAPIDataOnboardGroup? {

        // A null id falls back to 0, which reads onboardGroup/0.json.
        return getApiAppOnboarding(Integer.toString(contentId ?: 0))
    }

    /**
     * CCAPI Onboard Group
     * @[id] system (debug) id of onboard group definition
     */
    fun getApiAppOnboarding(id: String): CCAPIDataOnboardGroup? {

        val fileName = "onboardGroup/" + id + ".json"
        val json = getFileString("cc", fileName )

        val gson = Gson()

        val group = gson.fromJson(json, CCAPIDataOnboardGroup::class.java)
        Log.i("ONBOARD", "" + gson.toJson(group))
        return group
    }

    fun putApiFileBytes(directory: String,
                        fileName: String,
                        contents: ByteArray) {
        // Stores the bytes through the asset helper under directory, in this language's folder.
        putFileBytes(ccHost, directory, fileName, api_lang_code, contents)
    }

    fun setApiDrawable(fileName: Int, iv: ImageView): Boolean {
        return setApiDrawable(fileName.toString(), iv)
    }

    fun setApiDrawable(fileName: String, iv: ImageView): Boolean {
        // Images sit under cc/<lang>/img; for example, "logo.png" with language "en" resolves to
        // cc/en/img/logo.png.
        return setDrawable(ccHost, "cc/$api_lang_code/img/$fileName", iv)
    }

    fun setRoundedApiDrawable(fileName: Int, iv: ImageView): Boolean {
        return setRoundedApiDrawable(fileName.toString(), iv)
    }

    fun setRoundedApiDrawable(fileName: String, iv: ImageView): Boolean {
        // The only difference from setApiDrawable is the false passed as the last argument to
        // setDrawable.
        return setDrawable(ccHost, "cc/$api_lang_code/img/$fileName", iv, false)
    }

    fun getApiBitmap(fileName: String): Bitmap? {

        return getBitmap(ccHost, "cc/$api_lang_code/img/$fileName" )
    }

    @Throws(IOException::class)
    fun unzipApiFile(inputDirectory: String,
                     inputFilename: String,
                     outputDirectory: String) {

        unzipFile( inputDirectory, inputFilename, outputDirectory, api_lang_code )
    }


    /**
     * File Helper Methods
     */
    private fun getFileJSON(directory: String, fileName: String): JSONObject? {

        // All JSON reads go through here, so the language code is applied in one place.
        return assetFileJSON(ccHost, directory, fileName, api_lang_code)
    }

    private fun getFileString(directory: String, fileName: String): String? {

        return assetFileString(ccHost, directory, fileName, api_lang_code)
    }

    /************************************************************************************************************************
     * Raw Unzip
     ********************************************************************************************************************* */
    @Throws(IOException::class)
    private fun unzipFile(inputDirectory: String, inputFilename: String, outputDirectory: String, lang: String) {

        // Absolute path of the archive under filesDir, used by the streaming pass below.
        // mOutputPath is this language's base folder for outputDirectory.
        val mInputPath = ctx.filesDir.toString() + File.separator +
                buildFilePath(inputDirectory, inputFilename, lang)

        val mOutputPath = ctx.filesDir.toString() + File.separator +
                buildBasePath(outputDirectory, lang)

        Log.e("CCAPIContentProvider", "unzipApiFile()::mInputPath="+mInputPath)
        Log.e("CCAPIContentProvider", "unzipApiFile()::mOutputPath="+mOutputPath)


        // First pass opens the archive for random access and hands each entry to unzipEntry. If
        // opening fails, the result is null and this pass is skipped.
        val zipfile: ZipFile? = getZipFile(ctx, inputDirectory, inputFilename, lang )

        if( zipfile != null ) {
            //Extract each entry
            var entry: ZipEntry
            val enu = zipfile.entries()
            while (enu.hasMoreElements()) {
                entry = enu.nextElement()

                unzipEntry(zipfile, entry, mOutputPath)
            }
        }

        // Makes sure the output root exists before the streaming pass writes into it.
        dirChecker(mOutputPath, "")

        // Second pass reads the same archive in order, creates a folder for each directory entry
        // and copies each file entry's bytes in 8192-byte chunks. Exceptions here are logged and
        // swallowed, so a missing archive or a rejected entry never reaches the caller.
        // IOExceptions from the first pass do propagate.
        try {
            val fin = FileInputStream(mInputPath)
            val zin = ZipInputStream(fin)
            var ze: ZipEntry? = null
            while ( zin.nextEntry.also{ ze = it } != null) {
                Log.v("Decompress", "Unzipping " + ze!!.name + " to location " + mOutputPath)

                if (ze!!.isDirectory) {
                    val dirFile = resolveEntryFile(mOutputPath, ze!!.name)
                    if (!dirFile.isDirectory) {
                        dirFile.mkdirs()
                    }
                } else {
                    Log.e("CCAPIContentProvider", "unzipApiFile()::FileOutputStream path="+ mOutputPath + File.separator + ze!!.name)
                    // No parent folder is created here; this relies on unzipEntry in the first
                    // pass having created it.
                    val fout = FileOutputStream(resolveEntryFile(mOutputPath, ze!!.name))
                    val buffer = ByteArray(8192)
                    var len:Int
                    while (zin.read(buffer).also{ len = it } != -1) {
                        fout.write(buffer, 0, len)
                    }
                    fout.close()
                    zin.closeEntry()
                }
            }

            zin.close()
        } catch (e: Exception) {
            Log.e("Decompress", "unzip", e)
        }
    }


    companion object {
        private const val TAG = "CCAPIContentProvider"

        /**
         * Returns null instead of throwing when the archive cannot be opened, for example when it
         * is absent under filesDir.
         */
        private fun getZipFile(ctx: Context, directory: String, filename: String, lang: String): ZipFile? {

            val mInputPath = buildFilePath(directory, filename, lang)

            /*
            * Zip File
            */
            val file = File(ctx.getFilesDir(), mInputPath)

            val zipfile: ZipFile? = try {
                ZipFile(file)
            } catch (ex: IOException) {
                null
            }

            return zipfile
        }

        /**
         * Unzip Individual Entries in a ZipFile
         */
        @Throws(IOException::class)
        private fun unzipEntry(zipfile: ZipFile,
                               entry: ZipEntry,
                               outputDir: String) {

            // A directory entry only creates its folder. A file entry first has its parent folder
            // created when absent.
            if (entry.isDirectory) {
                createDir(resolveEntryFile(outputDir, entry.name))
                return
            }

            val outputFile = resolveEntryFile(outputDir, entry.name)
            if (!outputFile.getParentFile().exists()) {
                createDir(outputFile.getParentFile())
            }

            var inputStream: BufferedInputStream? = null
            var outputStream: BufferedOutputStream? = null

            try {
                inputStream = BufferedInputStream(zipfile.getInputStream(entry))

                outputStream = BufferedOutputStream(FileOutputStream(outputFile))

                outputStream.flush()
                outputStream?.close()
            } finally {
                inputStream?.close()
            }
        }

        @Throws(IOException::class)
        private fun resolveEntryFile(outputDir: String, entryName: String): File {
            val base = File(outputDir).canonicalFile
            val target = File(base, entryName).canonicalFile
            // The separator is added before the prefix test so that a sibling such as /files/out2
            // does not pass as being inside /files/out.
            if (target != base && !target.path.startsWith(base.path + File.separator)) {
                throw IOException("Zip entry is outside of the target directory: $entryName")
            }
            return target
        }

        /**
         * An existing folder is accepted as is. A failed mkdirs throws RuntimeException, which is
         * unchecked and so not covered by the IOException declarations above.
         */
        private fun createDir(dir: File) {
            if (dir.exists()) {
                return
            }
            if (!dir.mkdirs()) {
                throw RuntimeException("Cannot create dir $dir")
            }
        }

        /**
         * Unlike createDir, a failed mkdirs is ignored here. An empty dir gives location with a
         * trailing slash, which File treats as location itself.
         */
        private fun dirChecker(location:String, dir: String) {
            val f = File(location + "/" + dir)
            if (!f.isDirectory) {
                f.mkdirs()
            }
        }
    }
}
