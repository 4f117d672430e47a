package com.daltaren.realtimesolar.data

/**
 * The last forecast bundle and when it was fetched; the default is the state before any read.
 */
data class ForecastState(
    val bundle: ForecastBundle? = null,
    val fetchedAt: Long = 0L,
) {
    /** Active alerts of the bundle, most severe first (see [SolarAlert.rank]). */
    val alerts: List<SolarAlert> = bundle?.alerts?.alerts.orEmpty().sortedBy { it.rank }

    /** Active alerts whose key is not in [seenAlerts]. */
    fun unread(seenAlerts: Set<String>): Int = alerts.count { it.key !in seenAlerts }
}
