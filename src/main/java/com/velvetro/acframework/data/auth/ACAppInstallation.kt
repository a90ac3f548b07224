package com.velvetro.acframework.data.auth

import android.content.Context

import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.putFileJSON

import org.json.JSONObject

import java.util.UUID

/**
 * The per-install id: a UUID made on first use and kept in install/sid.json under filesDir.
 */
object ACAppInstallation {
    /**
     * These names fix where the id is stored. Renaming any of them gives existing installs a new
     * id.
     */
    const val INSTALL_DIR = "install"
    const val SOURCE_ID_FILE = "sid.json"
    const val SOURCE_ID_PROPERTY = "sourceId"

    fun id(ctx: Context): String {
        // The id is created once per install and then reused; if sid.json is unreadable or not a
        // JSON object, a new UUID replaces it.
        var sourceId: JSONObject? = getFileJSON(ctx, INSTALL_DIR, SOURCE_ID_FILE)
        if (null == sourceId) {
            val uuid: String = UUID.randomUUID().toString()
            sourceId = JSONObject()
            sourceId.put(SOURCE_ID_PROPERTY, uuid)
            // The id is saved so later calls and restarts read it back instead of making another.
            putFileJSON(ctx, INSTALL_DIR, SOURCE_ID_FILE, sourceId)
        }
        // getString throws if the stored file lacks the property, which propagates to the caller.
        return sourceId.getString(SOURCE_ID_PROPERTY)
    }
}
