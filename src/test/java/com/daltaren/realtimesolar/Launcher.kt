package com.daltaren.realtimesolar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the host's part for the README's start command. Starts the app from its launcher
 * activity, logs in through the login screen as a person would (server URL and key from
 * -Dsolar.url and -Dsolar.key), lets the app run a while, then prints the texts on the screen and
 * saves a PNG of it as target/realtime-solar.png. It asserts nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher : AppTest() {
    @Test fun run() {
        val scenario = launch()
        waitText("Entrar")
        compose.onNodeWithText("Servidor").performTextReplacement(System.getProperty("solar.url", "http://127.0.0.1:8787"))
        compose.onNodeWithText("Clave de la app").performTextInput(System.getProperty("solar.key", "demo"))
        compose.onNodeWithText("Nombre de este teléfono").performTextInput("Robolectric")
        compose.onNodeWithText("Entrar").performClick()
        val end = System.currentTimeMillis() + System.getProperty("solar.seconds", "8").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // The app's clock on the main thread (the poll loop's waits) moves only when advanced.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
            Thread.sleep(100)
        }
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
                n.children.flatMap(::texts)
        println("---- screen ----\n" + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(image))
            val file = File("target/realtime-solar.png")
            file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- saved ${file.absolutePath} ----")
        }
    }
}
