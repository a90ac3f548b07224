/*
 * Holds string keys that appear in content data, kept as compile-time constants: action types,
 * parameter names, value, graphic, alignment, platform and view definition types.
 */
package com.velvetro.ccframework.ccapi

object StringEnums {

    /**
     * The prefixes are not uniform: alert and map use "cc" while view does not, as in ccShowAlert
     * versus showView, so matches must use the exact text.
     */
    const val ACTION_TYPE_SHOWVIEW = "showView"
    const val ACTION_TYPE_SHOWALERT = "ccShowAlert"
    const val ACTION_TYPE_SHOWMAP = "ccShowMap"
    const val ACTION_TYPE_DIAL = "dial"
    const val ACTION_TYPE_SENDSMS = "sendSMS"
    const val ACTION_TYPE_SENDEMAIL = "sendEmail"
    const val ACTION_TYPE_SHARE = "share"
    const val ACTION_TYPE_SHAREAPP = "shareApplication"
    const val ACTION_TYPE_APPLINK = "appLink"
    const val ACTION_TYPE_OPENURL = "openUrl"


    /**
     * Parameter names. Separate keys exist for the iOS and Android link, store id and package
     * name.
     */
    const val NAME_TYPE_RESOURCE = "resource"
    const val NAME_TYPE_VIEW = "view"
    const val NAME_TYPE_QUERY = "query"
    const val NAME_TYPE_URL = "url"
    const val NAME_TYPE_IOSURL = "iosUrl"
    const val NAME_TYPE_ANDROIDURL = "androidUrl"
    const val NAME_TYPE_APPSTOREID = "iosAppStoreId"
    const val NAME_TYPE_PKGNAME = "androidPackageName"
    const val NAME_TYPE_TITLE = "title"
    const val NAME_TYPE_MODE = "mode"

    const val VALUE_TYPE_STRING = "string"
    const val VALUE_TYPE_INT = "int"

    const val GRAPHIC_TYPE_ICON = "icon"
    const val GRAPHIC_TYPE_COLOR = "color"
    const val GRAPHIC_TYPE_RASTER = "raster"

    const val ALIGN_TYPE_LEFT = "left"
    const val ALIGN_TYPE_CENTER = "center"

    /**
     * Platform values; "all" covers both platforms rather than naming one.
     */
    const val PLATFORM_TYPE_ALL = "all"
    const val PLATFORM_TYPE_IOS = "ios"
    const val PLATFORM_TYPE_ANDROID = "android"

    const val VIEW_DEF_TYPE_MENU = "menu"
    const val VIEW_DEF_TYPE_MODULE = "module"

}
