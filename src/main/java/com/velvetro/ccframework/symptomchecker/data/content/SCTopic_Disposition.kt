/*
 * Models one disposition of a topic: a numeric level, text and an ordered list of questions, each
 * built with a back-reference to this disposition. size, get and getById give indexed and id-based
 * access to the questions.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCTopic_Disposition(jso: JSONObject, val topic: SCTopic) : JsonableBase() {
    var level: Int = 0
        private set
    val questions: MutableList<SCTopic_Disposition_Q> = ArrayList()
    var text: String = ""

    init {
        fromJSON(jso)
    }

    fun size(): Int {
        return questions.size
    }

    operator fun get(i: Int): SCTopic_Disposition_Q {
        return questions[i]
    }

    /**
     * Linear scan returning the first question whose id matches, or null when none does or the
     * list is empty.
     */
    fun getById(id: String): SCTopic_Disposition_Q? {
        var e = questions.size
        for (s in 0 until e) {
            if (questions[s].id == id) {
                return questions[s]
            }
        }
        return null
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_LEVEL)) {
                // The level arrives as a string and is converted; a value that is not an integer
                // throws into the outer catch, so the questions below are then never read. For
                // example "65" gives 65, equal to LEVEL_CALL_DOC24HR.
                level = jso.getString(PROP_LEVEL).toInt()
            }
            if (jso.has(PROP_QUESTIONS)) {
                val arr = jso.getJSONArray(PROP_QUESTIONS)
                questions.clear()
                for (i in 0 until arr.length()) {
                    questions.add(SCTopic_Disposition_Q(arr.getJSONObject(i), this))
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        protected const val PROP_LEVEL: String = "level"
        protected const val PROP_QUESTIONS: String = "questions"

        const val LEVEL_SELFCARE: Int = 10
        const val LEVEL_CALL911: Int = 100
        const val LEVEL_CALL_DENTOFF: Int = 19
        const val LEVEL_CALL_DENT_DOC: Int = 89
        const val LEVEL_CALL_DOCOFF: Int = 20
        const val LEVEL_CALL_DOC24HR: Int = 65
        const val LEVEL_CALL_DENT24HR: Int = 64

        const val LEVEL_CALL_POISON_CENTER: Int = 85

        const val LEVEL_CALL_ER_NOW: Int = 93
        const val LEVEL_GOTO_ER: Int = 95
        const val LEVEL_GOTO_LABOR_DELIVERY: Int = 94
        const val LEVEL_CALL_DR_NOW_OR_GOTO_ER: Int = 90
    }
}
