/*
 * Holds compile-time string constants for analytics: the FBE_NAME_ values are event names, while
 * FBE_ACTION, FBE_LABEL and the FBE_PARAMETER_ values are parameter keys. All values are lower
 * snake_case letters and underscores. Because each is a const val in an object, the string is
 * inlined at every use site, so a changed value takes effect only where callers are recompiled.
 */
package com.velvetro.acframework.analytics

object ACFirebaseConstants {
    /*
     * Firebase Events
    */

    //region FBE
    const val FBE_NAME_SELECT_FROM_MAIN_MENU = "select_from_main_menu"
    const val FBE_NAME_SELECT_FROM_DYNAMIC_MENU = "select_from_dynamic_menu"
    const val FBE_NAME_SELECT_FROM_SEARCH = "select_from_search"
    const val FBE_NAME_SELECT_FROM_ALERT = "select_from_alert"
    const val FBE_NAME_SELECT_FROM_NOTIFICATION_FEED = "select_from_notification_feed"
    const val FBE_NAME_SELECT_FROM_WEBVIEW = "select_from_webview"
    const val FBE_NAME_SELECT_CONTACT_FROM_MAIN_MENU = "select_contact_from_main_menu"
    const val FBE_NAME_VIEW_CONTACT_FROM_MAIN_MENU = "view_contact_from_main_menu"
    const val FBE_NAME_SEND_FEEDBACK = "send_feedback"
    const val FBE_NAME_NOTIFICATIONS_OPT_IN = "notifications_opt_in"
    const val FBE_NAME_NOTIFICATIONS_OPT_OUT = "notifications_opt_out"

    const val FBE_NAME_SUBSCRIBE_TO_TOPIC = "subscribe_to_topic"
    /**
     * Changing any of these strings changes the name recorded for that event, so older and newer
     * records under the same constant no longer match.
     */
    const val FBE_NAME_UNSUBSCRIBE_TO_TOPIC = "unsubscribe_to_topic"
    const val FBE_NAME_CHANGE_BROWSER_MODE = "change_browser_mode"

    /**
     * These plain names sit beside the FROM_ variants above, e.g. select_contact beside
     * select_contact_from_main_menu, and the two are separate names.
     */
    const val FBE_NAME_SELECT_CONTACT = "select_contact"
    const val FBE_NAME_VIEW_CONTACT = "view_contact"
    const val FBE_NAME_SELECT_SOCIAL_MEDIA = "select_social_media"
    const val FBE_NAME_DISMISS_ONBOARDING = "dismiss_onboarding"
    const val FBE_NAME_CONNECT_TO_CONTACT = "connect_to_contact"
    const val FBE_NAME_DESELECT_CONTACT = "deselect_contact"
    const val FBE_NAME_CANCEL_SEARCH = "cancel_search"

    /**
     * These two keys lack the FBE_PARAMETER_ prefix, so a search by that prefix misses them.
     */
    const val FBE_ACTION = "action"
    const val FBE_LABEL = "label"

    const val FBE_PARAMETER_MODE = "mode"
    const val FBE_PARAMETER_FROM_MODE = "from_mode"
    const val FBE_PARAMETER_TO_MODE = "to_mode"

    const val FBE_PARAMETER_TOPIC = "topic"

    const val FBE_PARAMETER_URL = "url"
    const val FBE_PARAMETER_FROM = "from"

    const val FBE_PARAMETER_TYPE = "type"
    const val FBE_PARAMETER_TITLE = "title"
    const val FBE_PARAMETER_QUERY = "query"
    const val FBE_PARAMETER_MENU_TITLE = "menu_title"
    const val FBE_PARAMETER_ITEM_NAME = "item_name"
    const val FBE_PARAMETER_ITEM_TITLE = "item_title"
    const val FBE_PARAMETER_ITEM_ID = "item_id"

    const val FBE_PARAMETER_FIELD = "field"
    const val FBE_PARAMETER_POSITION = "position"

    const val FBE_PARAMETER_FROM_SCREEN = "from_screen"
    const val FBE_PARAMETER_FROM_MODULE = "from_module"

    const val FBE_PARAMETER_PLATFORM = "platform"

    const val FBE_PARAMETER_PROGRESS = "progress"

    const val FBE_PARAMETER_MESSAGE = "message"

    /**
     * Keys here are single words, unlike the compound keys above; item is distinct from item_name,
     * item_title and item_id.
     */
    const val FBE_PARAMETER_ITEM = "item"
    const val FBE_PARAMETER_PROFILE = "profile"
    const val FBE_PARAMETER_SECTION = "section"
    const val FBE_PARAMETER_CONTACT = "contact"
    const val FBE_PARAMETER_SPECIALIST = "specialist"
    //endregion
}
