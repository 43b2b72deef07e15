package com.belrania.radar.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.belrania.radar.MainActivity
import com.belrania.radar.MainViewModel
import com.belrania.radar.R
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, in place of a device: Robolectric is the Android host. It starts the panel stand-in,
 * creates App and launches MainActivity as the manifest declares, lets the nodes load, opens the
 * tab named by -Dradar.tab (connect, nodes or mine), writes the screen to target/radar-TAB.png
 * and prints the texts on it. Run by `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Panel.start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            val model = ViewModelProvider(activity)[MainViewModel::class.java]
            compose.waitUntil(20_000) { model.state.value.selectedNodeId.isNotEmpty() }
            val tab = System.getProperty("radar.tab") ?: "connect"
            when (tab) {
                "nodes" -> R.string.tab_nodes
                "mine" -> R.string.tab_mine
                else -> null
            }?.let { compose.onNodeWithText(activity.getString(it)).performClick() }
            compose.waitForIdle()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(System.getProperty("radar.out") ?: "target", "radar-$tab.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: ${file.absolutePath}")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            node.children.flatMap(::texts)
}
