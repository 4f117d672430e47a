/*
 * Serializable request body whose four string fields have no defaults.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterReq(
    val token: String,
    val name: String,
    val model: String,
    val appVersion: String
)
