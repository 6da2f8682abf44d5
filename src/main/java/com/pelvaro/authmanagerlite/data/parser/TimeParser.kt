/*
 * Converts two text formats to milliseconds: ISO 8601 UTC timestamps to epoch millis, and .NET
 * TimeSpan strings ([d.]hh:mm:ss[.fff]) to a duration. A span that doesn't match yields the shared
 * invalid value of -1.
 */
package com.pelvaro.authmanagerlite.data.parser

import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.regex.Pattern

class TimeParser {
    /**
     * SimpleDateFormat keeps internal state and is not thread-safe, so one TimeParser should not
     * parse from several threads at once.
     */
    private val iso8601Formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private val utcZone = TimeZone.getTimeZone("UTC")
    /**
     * Groups: 2 is days, 3 is hours 00–23, 4 is minutes, 5 is seconds and 7 is exactly three
     * fraction digits, used as milliseconds.
     */
    private val lifeTimePattern = Pattern.compile("((\\d*).)?(2[0-3]|[01][0-9]):([0-5][0-9]):([0-5][0-9])(.([0-9][0-9][0-9]))?")

    companion object {
        // Shared by every instance, so callers compare results against getInvalidValue.
        private var invalidValue = -1L
        fun getInvalidValue(): Long {
            return invalidValue
        }
    }

    init {
        // Without UTC, the literal 'Z' would be ignored and times read in the device's zone.
        iso8601Formatter.timeZone = utcZone
    }

    /**
     * The returned epoch timestamp will be represented in UTC
     * @param input string of ISO 8601 UTC timestamp
     */
    fun parseIso8601(input: String): Long {
        // Throws ParseException when the input doesn't fit the pattern.
        val result = iso8601Formatter.parse(input)
        return result.time
    }

    /**
     * @param lifeTime string of .NET Time Span
     */
    fun parseLifeTime(lifeTime: String): Long {
        val matcher = lifeTimePattern.matcher(lifeTime)
        return if (matcher.matches()) {
            val days = matcher.group(2)?.toInt() ?: 0
            val hours = matcher.group(3)?.toInt() ?: 0
            val minutes = matcher.group(4)?.toInt() ?: 0
            val seconds = matcher.group(5)?.toInt() ?: 0
            val milliseconds = matcher.group(7)?.toInt() ?: 0

            // All four factors are in milliseconds.
            val day2Secoconds = 24 * 60 * 60000L
            val hour2Secoconds = 60 * 60000L
            val minute2Secoconds = 60000L
            val second2Secoconds = 1000L
            // For example, "1.02:03:04.005" gives 86,400,000 + 7,200,000 + 180,000 + 4,000 + 5 =
            // 93,784,005.
            val time = days * day2Secoconds +
                    hours * hour2Secoconds +
                    minutes * minute2Secoconds +
                    seconds * second2Secoconds +
                    milliseconds

            time
        } else {
            invalidValue
        }
    }
}
