/*
 * Parses ISO-8601 date-time strings into Date values and formats dates as a two-digit hour or a
 * short weekday name, optionally shifted to a fixed offset from GMT. The hour and weekday methods
 * share one SimpleDateFormat held in this object. Each call sets that formatter's time zone and
 * pattern just before formatting, because the previous call may have left a different pattern or
 * zone on it.
 */
package com.jalnotor.widget.values.widget.services

import android.util.Log
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatters {
    private val isoFormatter: DateTimeFormatter = DateTimeFormatter.ISO_DATE_TIME

    private var  cachedFormatter: SimpleDateFormat? = null
    private var cachedLocale: Locale? = null

    fun parseIsoStringToDate(isoString: String): Date? {
        return try {
            // ISO_DATE_TIME also accepts strings with no offset, but Instant.from then has no zone
            // to resolve against, so such input throws and the method returns null.
            val instant = Instant.from(isoFormatter.parse(isoString))
            Date.from(instant)
        } catch (e: Exception) {
            Log.e("DateFormatter", "Fail to parse iso date", e)
            null
        }
    }
    fun hourString(date: Date, offsetHours: Int?): String {
        val calendar = getInstanceWithOffset(offsetHours)
        getFormatter().timeZone = calendar.timeZone
        getFormatter().applyPattern("HH")
        return getFormatter().format(date)
    }

    fun weekdayString(date: Date, offsetHours: Int?): String {
        val calendar = getInstanceWithOffset(offsetHours)
        getFormatter().timeZone = calendar.timeZone
        getFormatter().applyPattern("E")
        return getFormatter().format(date)
    }

    private fun getFormatter(): SimpleDateFormat {
        val currentLocale = Locale.getDefault()
        // The formatter is rebuilt when the default locale changes, so weekday names follow the
        // current language.
        if (cachedFormatter == null || cachedLocale != currentLocale) {
            cachedFormatter = SimpleDateFormat("", currentLocale)
            cachedLocale = currentLocale
        }
        return cachedFormatter!!
    }

    private fun getInstanceWithOffset(offsetHours: Int?): Calendar {
        val calendar = Calendar.getInstance()
        if (offsetHours != null) {
            val timeZone = TimeZone.getTimeZone("GMT")
            // An offset of 3 gives 3 * 3,600,000 = 10,800,000 ms; a null offset keeps the device's
            // default time zone.
            timeZone.rawOffset = offsetHours * 60 * 60 * 1000
            calendar.timeZone = timeZone
        }
        return calendar
    }
}
