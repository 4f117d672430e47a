package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so partial alerts still decode. Severity matching is case-sensitive.
 */
@Serializable
data class SolarAlert(
    val key: String = "", val severity: String = "info", val title: String = "", val message: String = "",
) {
    // Sort rank: "critical" first, then "warning", then any other severity.
    val rank: Int get() = if (severity == "critical") 0 else if (severity == "warning") 1 else 2
}
