/*
 * Decides whether a triage option applies to a symptom. isMatch checks platform, level, urgent
 * care, telemedicine and first aid in order, falling back, when first aid is off, to
 * checkSchedule, which tests each schedule's days and time window in its timezone.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import android.util.Log
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import java.util.Calendar
import java.util.TimeZone

/**
 * Class representing a triage option
 */
class SCETriageOption {

    val levels: MutableList<Int> = ArrayList()

    var first_aid: Boolean = false

    var urgent_care: Boolean = false

    val telemedicine: MutableList<String> = ArrayList()

    val schedule: MutableList<SCESchedule> = ArrayList()

    var ordinal: Int = 0

    var platform: String? = null

    var element: CCAPIElement? = null

    fun isMatch(symptom: SCESymptom): Boolean {

        // Only android or all passes; a null platform fails.
        if (platform != "android" && platform != "all") {
            return false
        }
        if (levels.isEmpty()) {
            return false
        } else if (!levels.any {it == symptom.level}) {
            Log.w(TAG, "Not Found in Levels!")
            return false
        }
        Log.w(TAG, "Found it in Levels.")
        // An option not requiring urgent care accepts any symptom here.
        if (urgent_care && urgent_care != symptom.urgent_care) {
            return false
        }
        // A symptom with no telemedicine value skips this check.
        if (!telemedicine.isEmpty() && symptom.telemedicine != null) {
            if (!telemedicine.any { t -> t == symptom.telemedicine }) {
                return false
            }
        }
        // With first_aid set, the result depends only on the symptom having a first aid ID; the
        // schedule is never checked.
        if (first_aid) {
            Log.w(TAG, "first_aid=" + first_aid + " s.first_aid_id=" + symptom.first_aid_id)
            return !(symptom.first_aid_id.isNullOrEmpty())
        }
        return checkSchedule()
    }

    private fun checkSchedule(): Boolean {
        if (schedule.isEmpty()) {
            return true
        }
        for (i in schedule.indices) {
            // get the calendar associated with this schedule
            val calendar = try {
                Calendar.getInstance(TimeZone.getTimeZone(schedule[i].timezone))
            } catch (e: Exception) {
                Calendar.getInstance()
            }

            // check day
            val currentDay = calendar?.get(Calendar.DAY_OF_WEEK)
            Log.w(TAG, "checkSchedule()::currentDay=$currentDay")
            val currentTime: Int
            val timeCalendar = calendar ?: Calendar.getInstance()
            // Time is encoded as hours times 100 plus minutes, so 14:05 becomes 1405, and is
            // compared inclusively with the schedule's bounds in that form.
            currentTime = timeCalendar.get(Calendar.HOUR_OF_DAY) * 100 + timeCalendar.get(Calendar.MINUTE)
            Log.w(TAG, "checkSchedule()::currentTime=$currentTime")

            // Days are matched against Calendar.DAY_OF_WEEK, where Sunday is 1; the first schedule
            // with a matching day and time returns true.
            for (d: Int in schedule[i].daysParsed) {
                if (currentDay != null && d == currentDay) {
                    // check time range
                    if (currentTime >= schedule[i].time_of_day_min && currentTime <= schedule[i].time_of_day_max) {
                        Log.w(TAG, "checkSchedule()::returning true")
                        return true
                    }
                }
            }
        }
        Log.w(TAG, "checkSchedule()::returning false")
        return false
    }

    companion object {
        const val TAG = "SCETriageOption"
    }
}
