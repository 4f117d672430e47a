package com.daltaren.realtimesolar

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test fun firstStartShowsLogin() {
        assertEquals("Realtime Solar", app.getString(R.string.app_name))
        launch()
        waitText("Entrar")
        compose.onNodeWithText("Clave de la app").assertExists()
    }
}
