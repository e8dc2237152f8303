package com.cyriro.platform

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

object DateUtils {

    /**
     * These getters build a new formatter on every read, using the locale at that time.
     */
    val dateFormat: DateFormat
        get() = DateFormat.getDateInstance(DateFormat.MEDIUM)

    val timeFormat: DateFormat
        get() = DateFormat.getTimeInstance(DateFormat.SHORT)

    fun dateTimeFormat(): DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

    /**
     * Whole days from [earlier] to [later], negative if [later] comes first.
     */
    fun daysBetween(later: Date, earlier: Date): Long {
        // toDays truncates toward zero: 36 hours gives 1, and -36 hours gives -1.
        return TimeUnit.MILLISECONDS.toDays(later.time - earlier.time)
    }

    /**
     * Calendar days from today to the day of [expDate], 0 when there is none.
     */
    fun daysLeft(expDate: Date?): Int {
        if (expDate == null) return 0
        val exam = Calendar.getInstance().apply { time = expDate }
        // Midnight of the exam day in the device time zone, so the exam's time of day is ignored.
        val examDay = toCalendar(0).apply { set(exam.get(Calendar.YEAR), exam.get(Calendar.MONTH), exam.get(Calendar.DAY_OF_MONTH)) }
        // Rounded, as a day across a daylight saving change lasts 23 or 25 hours
        return Math.round((examDay.timeInMillis - toCalendar(0).timeInMillis) / TimeUnit.DAYS.toMillis(1).toDouble()).toInt()
    }

    /**
     * Today at the time of day given in millis after midnight.
     */
    fun toCalendar(timeOfDayMillis: Long): Calendar {
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // toInt holds up to about 24 days of millis, which is more than a time of day needs.
            add(Calendar.MILLISECOND, timeOfDayMillis.toInt())
        }
    }

    fun toTimeOfDayMillis(hour: Int, minute: Int): Long {
        // For example, 7:30 gives 25,200,000 + 1,800,000 = 27,000,000 ms.
        return TimeUnit.HOURS.toMillis(hour.toLong()) + TimeUnit.MINUTES.toMillis(minute.toLong())
    }
}
