/*
 * Forces a fresh live reading and publishes the result: the error string when one is returned,
 * otherwise a success text. Busy is then cleared.
 */
package com.daltaren.realtimesolar.ui.settings

import androidx.compose.runtime.MutableState

import com.daltaren.realtimesolar.data.AppContainer

internal suspend fun fetchLiveReading(container: AppContainer, msg: MutableState<String?>, busy: MutableState<Boolean>) {
    val err = container.repo.fetchLive(force = true)
    msg.value = err ?: "Lectura actualizada"
    busy.value = false
}
