/*
 * Serializable release description with version code, name, URL and notes; every field has a
 * default, so decoding succeeds when keys are absent.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val versionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
    val notes: String = ""
)
