/*
 * Maps icon names to display strings from the JSON object in config/font/<fileName>.json. A failed
 * read is logged and leaves icons null.
 */
package com.velvetro.acframework.data

import android.content.Context
import android.util.Log

import androidx.core.text.HtmlCompat

import com.velvetro.acframework.asset.getFileJSON

import org.json.JSONObject

class ACIconMap(ctx: Context, fileName: String) {
    private var icons: JSONObject? = null

    init {
        try{
            icons = getFileJSON(ctx,
                DIRECTORY, fileName + JSON_EXT)
        }catch (e: Exception){
            Log.e(TAG, "icon map " + fileName + " not found")
            e.printStackTrace()
        }
    }

    fun getIcon(iconName: String?): String {
        try {
            // The map value is placed after &#x, so f015 becomes &#xf015, which is parsed as HTML
            // with flags 0 and returned as plain text. An unknown name makes getString throw, so
            // an empty string is returned.
            return HtmlCompat.fromHtml("$codePrependGlobal${icons?.getString(iconName)}", 0).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    companion object {
        private const val TAG = "ACIcon"
        private const val DIRECTORY = "config/font"
        private const val JSON_EXT = ".json"
        private const val codePrependGlobal = "&#x"
    }
}
