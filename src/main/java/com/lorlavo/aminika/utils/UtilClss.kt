/*
 * Small helpers for capitalising text, getting the current date in a fixed time zone, formatting a
 * given date, and reading the app's version name.
 */
package com.lorlavo.aminika.utils

import android.content.Context
import android.content.pm.PackageManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class UtilClss {

    /**
     * Upper-cases the first character and lower-cases the rest, so "hELLO" becomes "Hello". Empty
     * input returns the literal text "null".
     */
    fun StringFommatter(string: String): String {
        return if (string.isNotEmpty()) {
            val firstLetter: String = string.substring(0, 1) //gets first letter
            val afterfirstLetter: String = string.substring(1, string.length) //the sting after first letter
            firstLetter.uppercase(Locale.getDefault()) +
                afterfirstLetter.lowercase(Locale.getDefault())
        } else {
            "null"
        }
    }

    /**
     * Formats the current moment in the Africa/Nairobi zone whatever the device's zone is. For
     * example, "yyyy-MM-dd" gives that zone's calendar date.
     */
    fun getCurrentDate(DATE_FORMAT: String): String {
        val dateFormat = SimpleDateFormat(DATE_FORMAT)
        dateFormat.timeZone = TimeZone.getTimeZone("Africa/Nairobi")
        val calobj = Calendar.getInstance()
        return dateFormat.format(calobj.time)
    }

    /**
     * Returns the current instant as a Date. A Date carries no zone, so the zone only matters once
     * it is formatted, for example through getFormartedCurrentDate.
     */
    fun getCurrentDateDate(DATE_FORMAT: String): Date {
        val dateFormat = SimpleDateFormat(DATE_FORMAT)
        dateFormat.timeZone = TimeZone.getTimeZone("Africa/Nairobi")
        val calobj = Calendar.getInstance()
        return calobj.time
    }

    /**
     * Formats the given date with DATE_FORMAT in the same fixed Africa/Nairobi zone as
     * getCurrentDate.
     */
    fun getFormartedCurrentDate(DATE_FORMAT: String, data:Date): String {
        val dateFormat = SimpleDateFormat(DATE_FORMAT)
        dateFormat.timeZone = TimeZone.getTimeZone("Africa/Nairobi")
        return dateFormat.format(data)
    }


    /**
     * Returns an empty string when the package lookup throws NameNotFoundException.
     */
    fun getAppVersion(context:Context): String {
        var versionName = ""
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }
}
