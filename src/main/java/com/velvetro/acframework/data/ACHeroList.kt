/*
 * Holds the cells from ACCellsBase plus an optional image and a title, filled from JSON or loaded
 * from a file in the config directory.
 */
package com.velvetro.acframework.data

import android.content.Context

import com.velvetro.acframework.ACHostActivity

import org.json.JSONObject

class ACHeroList : ACCellsBase {
    var image: ACImage? = null
        protected set
    val imageSafe: ACImage
        get() = if(image != null) image!! else ACImage("icon.png", ACImage.ScaleMode.MODE_NONE)
    var title: String? = null

    fun setImage (imageName: String): ACHeroList {
        image = ACImage(imageName, ACImage.ScaleMode.MODE_NONE)
        return this
    }

    fun removeCell(index: Int) {
        // Throws if cells is null or index is out of range.
        cells!!.removeAt(index)
    }

    constructor(host: ACHostActivity, jso: JSONObject) : super(host) {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSON(jso)
            fromJSONShallow(jso)
            if (jso.has(PROP_IMAGE)) {
                // MODE_NONE keeps whatever scale mode the JSON gave, because setScaleMode only
                // overwrites it for fit and stretch.
                image = ACImage(
                    jso.getJSONObject(PROP_IMAGE),
                    ACImage.ScaleMode.MODE_NONE
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun load(ctx: Context, fileName: String)
    {
        load(ctx, DIRECTORY, fileName)
    }

    companion object {
        private const val TAG = "ACHeroList"
        private const val DIRECTORY = "config"
        val PROP_IMAGE = "image"
    }
}
