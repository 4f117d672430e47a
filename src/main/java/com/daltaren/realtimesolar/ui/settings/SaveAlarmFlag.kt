/*
 * Persists the alarm-enabled flag by copying stored preferences with only that field changed.
 */
package com.daltaren.realtimesolar.ui.settings

import com.daltaren.realtimesolar.data.AppContainer

internal suspend fun saveAlarmFlag(container: AppContainer, v: Boolean) {
    container.prefs.update { it.copy(alarmEnabled = v) }
}
