/*
 * Serializable response holding a success flag and summary rows, each defaulting when the field is
 * missing.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class SummaryResp(
    val success: Boolean = true,
    val data: List<SummaryRow> = emptyList()
)
