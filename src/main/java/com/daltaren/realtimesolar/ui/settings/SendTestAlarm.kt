/*
 * Requests a test alarm push with 15, which the success text presents as seconds. It then reports
 * the error or the confirmation and clears busy.
 */
package com.daltaren.realtimesolar.ui.settings

import androidx.compose.runtime.MutableState

import com.daltaren.realtimesolar.data.AppContainer

internal suspend fun sendTestAlarm(container: AppContainer, onMsg: (String) -> Unit, busy: MutableState<Boolean>) {
    val err = container.repo.testAlarmPush(15)
    onMsg(err ?: "Enviada. Bloquea el teléfono: sonará en 15 s por el mismo camino que la alarma real.")
    busy.value = false
}
