package com.velvetro.ccframework.symptomchecker.data.encounter

/**
 * Structured Class for a Symptom
 */
class SCESymptom {

    var level: Int = 0

    val scaryLevel: Int
        get() = if (level >= 85)
                    LEVEL_SCARY
                else if (level >= 19)
                    LEVEL_MAYBE_SCARY
                else
                    LEVEL_NOT_SCARY

    var text: String = ""
        get() = stripHtml(field)

    var topic_title: String? = null

    var topic_id: String? = null

    var urgent_care: Boolean = false

    var id: String? = null

    var first_aid_id: String? = null

    var first_aid_title: String? = null

    var disposition: String? = null

    var telemedicine: String? = null

    var sequence: Int = 0

    /**
     * Replaces HTML list tags with bullet-style markup and removes the list wrappers.
     *
     * @param htmlText The text to strip html from
     */
    private fun stripHtml(htmlText: String): String {
        // Replace <li> with indented bullet list items
        val interstitial = Regex("<li>").replace(htmlText, "\n<br>&nbsp;&nbsp;&nbsp;&nbsp;\u2022 ")
        // Closing and wrapper tags are removed only after <li> is turned into a <br> bullet line,
        // so items stay separated.
        val interstitial2 = Regex("</li>").replace(interstitial, "")
        val interstitial3 = Regex("<ul>").replace(interstitial2, "")
        return Regex("</ul>").replace(interstitial3, "")
    }

    companion object {
        const val TAG = "SCESymptom"
        /**
         * These are category codes returned by scaryLevel, distinct from the 0..100 style level
         * thresholds.
         */
        const val LEVEL_SCARY = 70
        const val LEVEL_MAYBE_SCARY = 71
        const val LEVEL_NOT_SCARY = 72
        private const val PROP_TELEMEDICINE = "telemedicine"
    }
}
