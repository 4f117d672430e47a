/*
 * Immutable snapshot of optional inverter and AC readings, their timing fields, connection status,
 * error text and a cache flag.
 */
package com.daltaren.realtimesolar.data

data class LiveState(
    val inverter: InverterData? = null,
    val ac: AcState? = null,
    val readAt: Long = 0L,
    val fetchedAt: Long = 0L,
    val nextReadAt: Long = 0L,
    val connection: Connection = Connection.CONNECTING,
    val error: String? = null,
    val fromCache: Boolean = false,
)
