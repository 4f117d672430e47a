/*
 * Serializable token with alarm, delay and kind, defaulting to true, 0, "drain".
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class PushTestReq(val token: String, val alarm: Boolean = true, val delay: Int = 0, val kind: String = "drain")
