/*
 * Holds the app's settings as one immutable value, whose defaults start logged out, with an empty
 * key and the alarm enabled.
 */
package com.daltaren.realtimesolar.data

/**
 * Being a data class, a change is made with copy(), which keeps every other field as it was.
 */
data class Settings(
    val baseUrl: String = "https://monitor.example",
    val appKey: String = "",
    val loggedIn: Boolean = false,
    val deviceName: String = "",
    val fcmToken: String = "",
    val mutedUntil: Long = 0L,
    val lastUpdateCheck: Long = 0L,
    val pendingUpdate: String = "",
    val seenAlerts: Set<String> = emptySet(),
    /** On by default. */
    val alarmEnabled: Boolean = true,
    val waterHeaterOnManually: Boolean = false,
)
