/*
 * Null-tolerant extensions on ACHostActivity, seen from Java as ACHostActivityKt, that delegate
 * JSON file reads and writes to asset helpers.
 */
@file:JvmName("ACHostActivityKt")

package com.velvetro.acframework

import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.putFileJSON

import org.json.JSONObject

/**
 * A null activity returns null here and makes putFileJson a no-op.
 */
public fun ACHostActivity?.getFileJson(fileName: String): JSONObject? {
    return if ( this != null ) getFileJSON( this, fileName ) else null
}

public fun ACHostActivity?.putFileJson( fileName: String, jso: JSONObject ) {
    if (this != null) putFileJSON( this, fileName, jso )
}
