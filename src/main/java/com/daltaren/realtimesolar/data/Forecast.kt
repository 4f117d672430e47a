/*
 * Holds a serializable solar forecast with defaults for every field, and finds the day entries for
 * a given date, for today, and for the entry listed after today.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class Forecast(
    val success: Boolean = false,
    val enabled: Boolean? = null,
    val error: String? = null,
    val site: Site = Site(),
    val timezone: String = "America/Havana",
    val fetchedAt: String = "",
    val today: ForecastToday = ForecastToday(),
    val days: List<ForecastDay> = emptyList(),
    val hours: List<ForecastHour> = emptyList(),
) {
    fun day(date: String?): ForecastDay? = days.firstOrNull { it.date == date }
    val todayDay: ForecastDay? get() = day(today.date)
    val tomorrowDay: ForecastDay?
        get() {
            // Tomorrow is whichever entry follows today's date in the list order, not a date
            // computed from it; if today is absent or last, the result is null.
            val i = days.indexOfFirst { it.date == today.date }
            return if (i >= 0) days.getOrNull(i + 1) else null
        }
}
