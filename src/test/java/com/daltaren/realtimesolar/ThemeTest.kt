/*
 * Checks that SolarTheme gives its content the light palette under the notnight qualifier and the
 * dark one under night. Each palette call builds a fresh activity after the qualifier is set, so
 * the theme reads the new setting.
 */
package com.daltaren.realtimesolar

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.daltaren.realtimesolar.ui.theme.DarkSolarColors
import com.daltaren.realtimesolar.ui.theme.LightSolarColors
import com.daltaren.realtimesolar.ui.theme.LocalSolarColors
import com.daltaren.realtimesolar.ui.theme.SolarColors
import com.daltaren.realtimesolar.ui.theme.SolarTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The palette follows the system's dark setting. */
@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    // Compositions made outside a compose test rule break the later tests' idling.
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Composes SolarTheme once in a new activity, captures the palette it provides, then tears the
     * activity down; if the content never composed, seen stays null and the !! fails the test.
     */
    private fun palette(): SolarColors {
        var seen: SolarColors? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.get().setContent { SolarTheme { seen = LocalSolarColors.current } }
        activity.pause().stop().destroy()
        return seen!!
    }

    @Test fun paletteFollowsTheSystem() {
        // Qualifiers are set before palette builds its activity, since the activity takes them up
        // when it is created.
        RuntimeEnvironment.setQualifiers("notnight")
        assertEquals(LightSolarColors, palette())
        RuntimeEnvironment.setQualifiers("night")
        assertEquals(DarkSolarColors, palette())
    }
}
