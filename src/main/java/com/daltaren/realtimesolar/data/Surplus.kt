package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

/**
 * The server's solar-surplus block of today's forecast. The app reads none of its fields yet, so
 * unknown keys are ignored when decoding.
 */
@Serializable
class Surplus
