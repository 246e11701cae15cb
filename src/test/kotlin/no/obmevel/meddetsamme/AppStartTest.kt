/*
 * Checks that a cold start of the app reaches a working Today screen. It uses the activity that
 * the Compose rule launches to find the Today texts and to read the notification channels that
 * were registered at start. It also checks the unique backup job that was enqueued. Last, it
 * renders the window to a PNG file on disk.
 */
package no.obmevel.meddetsamme

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric boots MedDetSammeApp from the manifest and launches MainActivity. Prints
 * the Today screen's texts and writes target/today.png (README's start command runs this class).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAndShowsToday() {
        rule.onNodeWithText("I dag").assertExists()
        rule.onNodeWithText("Ingen doser i dag").assertExists()
        rule.onNodeWithText("Pålitelige påminnelser").assertExists()
        // Dumps the whole unmerged semantics tree with no depth limit, so every node's text shows
        // up in the test output.
        println(rule.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))

        val nm = shadowOf(ctx().getSystemService(android.app.NotificationManager::class.java))
        // The channel ids are sorted first, so the order in which they were created does not
        // matter; exactly these two channels must exist.
        assertEquals(listOf("doses", "supply"), nm.notificationChannels.map { it.id }.sorted())
        val work = WorkManager.getInstance(ctx()).getWorkInfosForUniqueWork("auto-backup").get()
        // The unique work name has to hold exactly one job, so starting the app more than once
        // must not queue duplicates.
        assertEquals(1, work.size)

        val view = rule.activity.window.decorView
        // The bitmap takes its size from the decor view after layout. It draws real pixels only
        // because the class runs in native graphics mode.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/today.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(png.length() > 0)
        println("Screenshot: ${png.absolutePath}")
    }
}
