/*
 * Tracks the answers and history of one symptom-checker session, keeping them in a replaceable
 * SCEEncounterSummary while the encounter holds the step, name and profile id. Setters write into
 * the summary, and getters fill gaps with defaults: ADULT for age group, ANY for gender, null for
 * a zero age. The history methods put the newest entry at index 0, so readers see the latest
 * first. Viewing a topic clears the symptoms and triage options gathered for the previous topic.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.util.Log
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import java.util.ArrayList
import java.util.Collections

class SCEEncounter(val ccHost: CCHostActivity) {
    var name: String? = null
    var healthProfileId: String? = null

    var stepCurrentlyOn = 0
    var summary = SCEEncounterSummary()
    var isHealthProfileIsSelf = false

    fun setAge(ageInDays: Int) {
        Log.e(TAG, "AGE IN DAYS: $ageInDays")
        summary.ageInDays = ageInDays
    }

    val ageGroup: AgeGroup get() = summary.ageGroup ?: AgeGroup.ADULT

    /**
     * An age of 0 days counts as unknown, so this returns null instead of a formatted age.
     */
    fun getAgePretty(): String? {
        return if (summary.ageInDays != 0) {
            ccHost.getFlexibleString(R.array.with_context_age_expressions, summary.ageInDays)
        } else {
            Log.e(TAG, "sumary.getAgeInDays() == 0, returning null!")
            null
        }
    }

    fun setAge(ageGroup: AgeGroup) {
        summary.ageGroup = ageGroup
    }

    fun getGender(): SCEHealthProfile.GenderType {
        return summary.gender ?: SCEHealthProfile.GenderType.ANY
    }

    fun setGender(gender: SCEHealthProfile.GenderType) {
        summary.gender = gender
    }

    fun getGenderCodeString(): String {
        // A null gender, like ANY or any other value, maps to "A".
        return if (summary.gender === SCEHealthProfile.GenderType.MALE) "M" else if (summary.gender === SCEHealthProfile.GenderType.FEMALE) "F" else "A"
    }

    val ageGroupLabel: String get() {
        // Goes through ageGroup, so an unset group is labelled as adult.
        return if (ageGroup === AgeGroup.CHILD) {
            ccHost.getString(R.string.analytics_event_value_child)
        } else {
            ccHost.getString(R.string.analytics_event_value_adult)
        }
    }

    val lastSCETopicViewed: SCETopicStub? get() {
        // Because topicViewed inserts at index 0, the first match is the most recently viewed
        // symptom topic, not the first ever viewed.
        return summary.topicsViewed.find { it.type == "symptom" }
    }

    fun getAgeIndays(): Int = summary.ageInDays

    enum class AgeGroup(private val stringValue: String, private val intValue: Int) {
        ADULT("adult", 0),
        CHILD("child", 1);

        override fun toString(): String = stringValue
    }

    fun searchPerformed(search: String) {
    }

    /**
     * The step and the isHealthProfileIsSelf flag survive a reset; only the summary, profile id
     * and name are cleared.
     */
    fun resetSummary() {
        summary = SCEEncounterSummary()
        healthProfileId = null
        name = null
    }

    /**
     * Only steps 1 to 3 have labels; any other value, including the initial 0, logs an error and
     * yields an empty label.
     */
    fun getStepCurrentlyOnLabel(): String {
        return when (this.stepCurrentlyOn) {
            1 -> ccHost.getString(R.string.analytics_event_value_step_1)
            2 -> ccHost.getString(R.string.analytics_event_value_step_2)
            3 -> ccHost.getString(R.string.analytics_event_value_step_3)
            else -> {
                Log.e(TAG, "getStepCurrentlyOnLabel():: returning empty String for step $stepCurrentlyOn")
                ""
            }
        }
    }


    /**
     * Drops any earlier entry with the same id (ignoring case) and puts this one first, so each
     * topic appears once, newest first. For example, [B, A] then viewing A gives [A, B].
     */
    fun topicViewed(topicStub: SCETopicStub) {
        val list = summary.topicsViewed

        list.removeAll { it.id.equals(topicStub.id, true) }
        list.add(0, topicStub)
        summary.topicsViewed = list
        // A new topic starts a fresh set of symptoms and triage options.
        summary.triageOptions = ArrayList(0)
        summary.symptomsSelected = ArrayList(0)
        summary.printTopicsViewed()
    }

    /**
     * Ids are compared case-insensitively; a match is removed and the new object goes to the
     * front, otherwise it is simply prepended.
     */
    fun selectSymptom(symptom: SCESymptom) {
        Log.e(TAG, "selectSymptom()::" + symptom.text)

        val list = summary.symptomsSelected
        var found = false
        val cnt = list.size
        for (i in 0 until cnt) {
            if (list[i].id.equals(symptom.id, true)) {
                list.removeAt(i)
                list.add(0, symptom)
                found = true
            }
        }
        if (!found) {
            list.add(0, symptom)
        }
        summary.symptomsSelected = list
    }

    fun removeSymptom(symptom: SCESymptom) {
        val list = summary.symptomsSelected
        val count = list.size
        // walk backwards so removals don't shift the indices still to visit
        for (i in count - 1 downTo 0) {
            if (list[i].id.equals(symptom.id, true)) {
                list.removeAt(i)
            }
        }
        summary.symptomsSelected = list
    }

    /**
     * A null area is ignored. Inserting after index i and then removing index i leaves the new
     * string at the old position, so a repeated area keeps its place rather than moving to the
     * front.
     */
    fun selectBodyArea(bodyArea: String?) {
        if (bodyArea != null) {
            val list = summary.bodyAreasSelected
            var found = false
            val cnt = list.size
            for (i in 0 until cnt) {
                if (list[i].equals(bodyArea, true)) {
                    list.add(i + 1, bodyArea)
                    list.removeAt(i)
                    found = true
                }
            }
            if (!found) {
                list.add(0, bodyArea)
            }
        }
    }

    /**
     * Sorts in place and returns the same list, by level and then sequence, both ascending. For
     * example, (level 2, seq 1), (1, 5), (1, 3) becomes (1, 3), (1, 5), (2, 1).
     */
    fun levelAndSequenceSort(list: MutableList<SCESymptom>): MutableList<SCESymptom> {
        Collections.sort(list, object : Comparator<SCESymptom> {
            override fun compare(arg0: SCESymptom, arg1: SCESymptom): Int {
                if (arg0.level < arg1.level) {
                    return -1
                } else if (arg0.level > arg1.level) {
                    return 1
                } else if (arg0.sequence < arg1.sequence) {// only reached if level1 == level2
                    return -1
                } else if (arg0.sequence > arg1.sequence) {
                    return 1
                } else {
                    return 0
                }
            }
        })
        return list
    }

    /**
     * Sorts in place by sequence alone; since Collections.sort is stable, ties keep their existing
     * order.
     */
    fun sequenceSort(list: MutableList<SCESymptom>): MutableList<SCESymptom> {
        Collections.sort(list, object : Comparator<SCESymptom> {
            override fun compare(arg0: SCESymptom, arg1: SCESymptom): Int {
                if (arg0.sequence < arg1.sequence) {
                    return -1
                } else if (arg0.sequence > arg1.sequence) {
                    return 1
                } else {
                    return 0
                }
            }
        })
        return list
    }

    companion object {
        const val TAG = "SCEEncounter"
    }

}
