/*
 * Serializable record of one sent alert; because every field has a default, entries missing any
 * key still decode.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class AlertHistoryItem(
    val key: String = "",
    val sentAt: String = "",
    val message: String = "",
    val title: String? = null,
    val severity: String? = null
)
