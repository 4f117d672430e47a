/*
 * Groups soc, target and a today flag into one comparable value.
 */
package com.daltaren.realtimesolar.ui.home

data class Shortfall(
    val soc: Double,
    val target: Double,
    val today: Boolean,
)
