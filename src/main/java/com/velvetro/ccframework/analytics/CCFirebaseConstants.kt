/*
 * Holds the fixed lowercase snake_case strings used as analytics event names and parameter keys,
 * as two groups of compile-time constants on one object. Because each is a const val, its text is
 * copied into every caller at build time, so a changed value only takes effect in code that is
 * recompiled.
 */
package com.velvetro.ccframework.analytics

object CCFirebaseConstants {

    // Firebase event parameters
    const val FBE_PARAMETER_PROFILE = "profile"
    /**
     * All parameter keys are distinct from one another. Changing any value changes the key under
     * which later events record that value, so earlier and later data stop matching.
     */
    const val FBE_PARAMETER_ID = "id"
    const val FBE_PARAMETER_SYMPTOM = "symptom"
    const val FBE_PARAMETER_CARE_GUIDE = "care_guide"
    const val FBE_PARAMETER_CARE_GUIDE_ID = "care_guide_id"
    const val FBE_PARAMETER_BODY_AREA = "body_area"
    const val FBE_PARAMETER_AGE_GROUP = "age_group"
    const val FBE_PARAMETER_IMAGE_TITLE = "image_title"
    const val FBE_PARAMETER_IMAGE_ID = "image_id"
    const val FBE_PARAMETER_RECOMMENDED_ACTION = "recommended_action"
    const val FBE_PARAMETER_ONBOARD_GROUP = "onboard_group"
    /**
     * The from and to keys come as title and id pairs, like the image pair above, so each side
     * carries both a readable title and an id.
     */
    const val FBE_PARAMETER_FROM_TITLE = "from_title"
    const val FBE_PARAMETER_FROM_ID = "from_id"
    const val FBE_PARAMETER_TO_TITLE = "to_title"
    const val FBE_PARAMETER_TO_ID = "to_id"

    // Firebase event names
    const val FBE_NAME_VIEW_IMAGE = "view_image"
    /**
     * Event names are likewise all distinct. Two events sharing one string could not be told apart
     * once logged.
     */
    const val FBE_NAME_CHECK_SYMPTOMS = "check_symptoms"
    const val FBE_NAME_ENTER_SYMPTOMS = "enter_symptoms"
    const val FBE_NAME_SELECT_SYMPTOM = "select_symptom"
    const val FBE_NAME_SELECT_BODY_AREA = "select_body_area"
    const val FBE_NAME_SELECT_TRIAGE_OPTION = "select_triage_option"
    const val FBE_NAME_VIEW_CARE_ADVICE = "view_care_advice"
    const val FBE_NAME_SHARE_CARE_ADVICE = "share_care_advice"
    const val FBE_NAME_SELECT_CARE_GUIDE = "select_care_guide"
    const val FBE_NAME_SELECT_CARE_ADVICE_LINK = "select_care_advice_link"
    const val FBE_NAME_SELECT_RELATED_CARE_GUIDE = "select_related_care_guide"
    const val FBE_NAME_VIEW_DOSAGE_TABLE = "view_dosage_table"
    const val FBE_NAME_VIEW_FIRST_AID = "view_first_aid"
    const val FBE_NAME_CALL_PHARMACY = "call_pharmacy"
    const val FBE_NAME_VIEW_WHAT_TO_DO = "view_what_to_do"
    const val FBE_NAME_VIEW_CARE_GUIDE_CAUSES = "view_care_guide_causes"
    const val FBE_NAME_VIEW_RELATED_CARE_GUIDES = "view_related_care_guides"
    const val FBE_NAME_VIEW_SYMPTOM_STATUS = "view_symptom_status"
    const val FBE_NAME_SHARE_SUMMARY_AND_ADVICE = "share_summary_and_advice"
    const val FBE_NAME_UPDATE_PROFILE = "update_profile"
    const val FBE_NAME_VIEW_SYMPTOMS_INSTRUCTIONS = "view_symptoms_instructions"
    const val FBE_NAME_SELECT_SYMPTOMS_INSTRUCTIONS = "select_symptoms_instructions"
    const val FBE_NAME_CREATE_PROFILE = "create_profile"
    const val FBE_NAME_REMOVE_PROFILE = "remove_profile"
    const val FBE_NAME_UPDATE_MEDS = "update_meds"
    const val FBE_NAME_ENTER_MEDS = "enter_meds"
    const val FBE_NAME_VIEW_MEDICATION_LIST = "view_medication_list"
    const val FBE_NAME_CONNECT_FROM_PROFILE = "connect_from_profile"
    const val FBE_NAME_SELECT_PARENT_ADVICE_CATEGORY = "select_parent_advice_category"
    const val FBE_NAME_VIEW_PARENT_ADVICE = "view_parent_advice"
    const val FBE_NAME_ENTER_PARENT_ADVICE = "enter_parent_advice"
    /**
     * Any event name added after these must stay unique against every name above.
     */
    const val FBE_NAME_SHOW_VERSION_ONBOARDING = "show_version_onboarding"
    const val FBE_NAME_DISMISS_VERSION_ONBOARDING = "dismiss_version_onboarding"

}
