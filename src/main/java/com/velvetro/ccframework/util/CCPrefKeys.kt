/*
 * Holds the key strings and two default values used with shared preferences. PREF_VAL_EMPTY is
 * stored as the marker for an unset contact or template id. The selected-contact label falls back
 * to "Clinic" when none is stored.
 */
package com.velvetro.ccframework.util

object CCPrefKeys {

    const val PREFS_UPDATE_ONBOARD = "updOnb"
    const val PREFS_MED_IMPORT_KEY = "hasRunMedImport"

    const val PREF_KEY_LAST_LOCALE = "CCLastLocale"

    const val PREF_VAL_EMPTY = "EMPTY"

    const val PREF_KEY_API_VER = "CCAPIVer"

    const val PREF_KEY_MOD_ONBOARDING_P = "ModPDontShow"
    const val PREF_KEY_MOD_ONBOARDING_M = "ModMDontShow"
    const val PREF_KEY_MOD_ONBOARDING_SC = "ModSCDontShow"
    const val PREF_KEY_MOD_ONBOARDING_SB = "ModSBDontShow"


    const val PREFS_SELECTED_CONTACT_KEY = "SelectedContact"
    const val PREFS_SELECTED_CONTACT_TEMPLATE_KEY = "SelectedContactTemplate"
    const val PREFS_SELECTED_CONTACT_LABEL_KEY = "SelectedContactLabel"
    const val PREFS_SELECTED_CONTACT_LABEL_DEFAULT_VAL = "Clinic"

    const val PREFS_DISCLAIMER_KEY = "Disclaimer"

}
