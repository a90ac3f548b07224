/*
 * Downloads a zip archive in the background and unpacks it into a per-language folder under the
 * app's files directory, then reports to a listener on the main thread. doInBackground takes the
 * URL and a value to report, writes each file entry, and counts the files written. onPostExecute
 * then passes that value to allDone, or "0" if an exception was caught or no file was written.
 * setFinishedItem must be called before the task finishes, or no callback is made.
 */
package com.velvetro.ccframework.symptomchecker.scapi

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import com.velvetro.acframework.asset.buildBasePath

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class SCIndexAsyncTask(ctx: Context, cc_api_lang_code: String) : AsyncTask<String, Int, Long>() {
    internal var finishedItem: IIdxTaskFinished? = null
    val mOutputPath: String
    /**
     * Counts file entries written; folder entries are not counted.
     */
    internal var count = 0
    /**
     * Value handed to allDone: starts as "1", becomes params[1] on start, and is forced to "0" on
     * failure.
     */
    internal var seconds = "1"
    internal var _location = ""

    init {
        this.mOutputPath = ctx.filesDir.toString() + File.separator + buildBasePath("sc", cc_api_lang_code)
    }

    interface IIdxTaskFinished {
        fun allDone(msg: String)
    }

    override protected fun doInBackground(vararg params: String): Long? {
        try {
            // With fewer than two params nothing is fetched, count stays 0, and the listener gets
            // "0".
            if (params.size >= 2) {
                val url = URL(params[0])
                this.seconds = params[1]
                val ucon = url.openConnection() as HttpURLConnection
                val inStream = BufferedInputStream(ucon.inputStream)
                if ("pub_prod" != "pub_prod") {
                    Log.i("SCIndexAsyncTask", "doInBackground(): url=" + url.toString() + " avail=" + inStream.available())
                }
                val zis = ZipInputStream(inStream)
                _dirChecker(this.mOutputPath)
                var ze: ZipEntry? = zis.nextEntry
                val b = ByteArray(1024)
                while (ze != null) {
                    val fileName = ze!!.getName()
                    if (ze!!.isDirectory) {
                        // Folders are made under mOutputPath, where the files are written.
                        _dirChecker(this.mOutputPath + File.separator + fileName)
                    } else if (!File(this.mOutputPath + File.separator + fileName).canonicalPath
                            .startsWith(File(this.mOutputPath).canonicalPath + File.separator)) {
                        // skip entries that would be written outside the output directory
                    } else {
                        // Parent folders are not created here, so they must come from an earlier
                        // folder entry, or this open throws and the catch reports "0".
                        val extractedFile = FileOutputStream(this.mOutputPath + File.separator + ze!!.getName())
                        Log.d("IndexAsynctask", "doInBackground(): Saving As " + ze!!.getName())

                        // read returns up to 1024 bytes of the current entry only and -1 at that
                        // entry's end.
                        var len: kotlin.Int = zis.read(b)
                        while (len != -1) {
                            extractedFile.write(b, 0, len)
                            len = zis.read(b)
                        }

                        // close currently-extracted zip-entry
                        zis.closeEntry()
                        extractedFile.close()
                        this.count += 1
                    }
                    ze = zis.nextEntry
                }
                zis.close()
                inStream.close()
            }
        } catch (e: Exception) {
            Log.e("SCIndexAsyncTask", "doInBackground(): " + e.message)
            e.printStackTrace()
            // Files already written stay on disk, but "0" is still reported even if count is above
            // 0.
            this.seconds = "0"
        }

        return 0L
    }

    private fun _dirChecker(dir: String) {
        val f = File(_location + dir)
        if (!f.isDirectory) {
            f.mkdirs()
        }
    }

    fun setFinishedItem(taskFinished: IIdxTaskFinished) {
        this.finishedItem = taskFinished
    }

    override protected fun onPostExecute(result: Long?) {
        if (this.finishedItem != null) {
            // An archive holding only folders also lands here, since count only grows for files.
            if (this.count == 0) {
                // nothing was extracted, report failure
                this.seconds = "0"
            }

            this.finishedItem!!.allDone(this.seconds)
        }
    }
}
