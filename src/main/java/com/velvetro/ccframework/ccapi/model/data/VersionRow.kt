/*
 * Pairs a display name with a version and a mutable selection flag.
 */
package com.velvetro.ccframework.ccapi.model.data

class VersionRow(var displayName: String, var version: CCAPIDataVer) {
    var isSelected: Boolean = false

}
