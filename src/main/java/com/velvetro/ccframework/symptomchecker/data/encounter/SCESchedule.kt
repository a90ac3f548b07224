/*
 * Holds a weekly window: comma-separated day numbers, minimum and maximum times of day and a
 * timezone ID.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

class SCESchedule {

    val _daysParsed: MutableList<Int> = ArrayList()
    private var hasParsedDays: Boolean = false
    private var days: String? = null

    var time_of_day_min: Int = 0

    var time_of_day_max: Int = 0

    var timezone: String? = null

    /**
     * Parses once, on first read, and caches the list. A non-numeric token stops parsing but keeps
     * earlier entries, so 2,3,x yields 2 and 3.
     */
    val daysParsed: List<Int>
        get() {
            if (!hasParsedDays) {
                parseDays()
                hasParsedDays = true
            }
            return _daysParsed
        }

    private fun parseDays() {
        try {

            val toks: List<String>?
            if (days != null) {
                toks = days!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            } else {
                toks = null
            }

            _daysParsed.clear()
            toks?.forEach { str -> _daysParsed.add(str.toInt()) }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }
}
