/*
 * Serializable reading; missing fields take defaults, with value falling back to the string "0"
 * and unit to null.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceItem(
    val key: String = "",
    val value: String = "0",
    val unit: String? = null,
    val name: String = ""
)
