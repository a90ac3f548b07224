/*
 * Top-level date helpers that shift Date instants by a zone's offset, and format or parse them
 * through three shared SimpleDateFormat instances. Each formatter is locked while its time zone is
 * set and used, because SimpleDateFormat keeps state and the zone one call sets stays on the
 * shared instance for the next call.
 */
package com.velvetro.acframework.data

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

var ISODateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
var HumanDateFormat: DateFormat = SimpleDateFormat("h:mm a z E, M/d/yy");   //6:46 PM EDT Tue, 3/27/18
var DateOnlyFormat: DateFormat = SimpleDateFormat("E M/d/yy");   //Tue 3/27/18

fun getNowGMT() : Date {
    return getNowGMT(0);
}

/**
 * Calendar.timeInMillis is epoch time whatever the calendar's zone, so the result is the current
 * instant plus 2000 ms plus offset.
 */
fun getNowGMT(offset: Int) : Date {
    // Create a Calendar object with the correct timezone
    // and initialize with current date/time.
    val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    return Date(cal.timeInMillis + 2000 + offset);
}

/**
 * Adds the zone's offset at that instant, so a zone at -4h turns 12:00 into 08:00; toGMTDate
 * subtracts the same offset and undoes this shift.
 */
fun fromGMTDate(d: Date?, tzid: String): Date? {
    if (d != null) {
        val calendar = Calendar.getInstance()
        val timezone = TimeZone.getTimeZone(tzid)
        calendar.time = d
        calendar.add(Calendar.MILLISECOND, timezone.getOffset(d.time))
        return calendar.time
    }
    return null;
}

@JvmOverloads
fun toGMTDate(d: Date?, tzid: String = TimeZone.getDefault().id): Date? {
    if (d != null) {
        val calendar = Calendar.getInstance()
        val timezone = TimeZone.getTimeZone(tzid)
        calendar.time = d
        calendar.add(Calendar.MILLISECOND, -timezone.getOffset(d.time))
        return calendar.time
    }
    return null;
}

fun format(d: Date?, tzid: String): String? {
    synchronized(HumanDateFormat) {
        HumanDateFormat.timeZone = TimeZone.getTimeZone(tzid);
        return if(d != null) HumanDateFormat.format(d) else null
    }
}

fun formatFromGMT(d: Date?, tzid: String): String? {
    synchronized(HumanDateFormat) {
        HumanDateFormat.timeZone = TimeZone.getTimeZone(tzid);
        return if(d != null) HumanDateFormat.format(d) else null
    }
}
/**
 * The Long factor keeps hours * 3600000 from overflowing Int.
 */
fun addHours(d: Date?, hours: Int): Date? {
    if(d != null) {
        return Date(d.time + hours * (60*60*1000L));
    }
    return null;
}

@Throws(ParseException::class)
fun parseISODate(dateString: String?): Date? {
    if( dateString != null) {
        // Turns the ISO 'T' separator into a space and drops 'Z' so the text fits the yyyy-MM-dd
        // HH:mm:ss.SSS pattern, read as GMT; text that still does not match throws ParseException.
        val cleanDate = dateString.replace("T", " ").replace("Z", "");
        synchronized(ISODateFormat) {
            ISODateFormat.timeZone = TimeZone.getTimeZone("GMT");
            return ISODateFormat.parse(cleanDate);
        }
    }
    return null;
}

fun formatISODate(d: Date?): String? {
    synchronized(ISODateFormat) {
        ISODateFormat.timeZone = TimeZone.getTimeZone("GMT");
        return if(d != null) ISODateFormat.format(d) else null
    }
}

fun formatDateOnly(d: Date?): String? {
    synchronized(DateOnlyFormat) {
        return if(d != null) DateOnlyFormat.format(d) else null
    }
}
fun timestampToTimeAgoGMT(ts:Long):String {
    val now = getNowGMT().time;
    val delta = (now-ts);
    // Buckets the age: under 90 s gives "1 minute ago", as does a future timestamp; 5 min gives "5
    // minutes ago", 3 h gives "3 hours ago", and a day or more falls back to the date alone in the
    // formatter's default zone.
    return when {
        delta < 60*1000*1.5 -> ( "1 minute ago");
        delta < 60*60*1000 ->  ( ""+(delta/(60*1000))+" minutes ago");
        delta < 60*60*1000*2 ->  ( "1 hour ago");
        delta < 60*60*1000*24 ->  ( ""+(delta/(60*60*1000))+" hours ago");
        else -> formatDateOnly(Date(ts)) ?: ""
    }
}
