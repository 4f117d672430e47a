/*
 * Supplies the pause-or-dispose result for a resume/pause lifecycle effect whose cleanup does
 * nothing, so pausing or disposing changes no state.
 */
package com.daltaren.realtimesolar.ui.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class AlarmCardPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause or dispose.
    }
}
