/*
 * Holds the data gathered during one encounter: locale, age, gender, age group, and lists of
 * triage options, symptoms, topics, searches and body areas. Every list starts empty. The last two
 * are fixed references, changed only by mutating them in place.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.util.Log
import java.util.ArrayList

class SCEEncounterSummary {
    var locale: String? = null
    /**
     * A value of 0 means the age in days was never set.
     */
    var ageInDays = 0
    var gender: SCEHealthProfile.GenderType? = null
    var ageGroup: SCEEncounter.AgeGroup? = null

    var triageOptions: MutableList<SCETriageOption> = ArrayList()
    var symptomsSelected: MutableList<SCESymptom> = ArrayList()
    var topicsViewed: MutableList<SCETopicStub> = ArrayList()
    val searchesPerformed = mutableListOf<String>()
    val bodyAreasSelected = mutableListOf<String>()


    /**
     * Clears and refills in place, so references already held to bodyAreasSelected see the new
     * contents.
     */
    fun resetBodyAreasSelected(list: List<String>) {
        bodyAreasSelected.clear()
        bodyAreasSelected.addAll(list)
    }

    fun printTopicsViewed() {
        topicsViewed.forEach {
            Log.e(TAG, "topicViewed(" + it.title+", "+it.type+")")
        }
    }

    companion object {

        const val TAG = "SCEEncounterSummary"
    }

}
