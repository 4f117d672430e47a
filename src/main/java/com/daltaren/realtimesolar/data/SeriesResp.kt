/*
 * Serializable series reply; missing fields decode as success and no SeriesRow entries.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class SeriesResp(
    val success: Boolean = true,
    val data: List<SeriesRow> = emptyList()
)
