/*
 * Checks the progress bar that progressBarLogBuilder paints on the console. Each test captures
 * System.out while two notifiers report and one is removed, then matches the painted text with
 * regular expressions. paint runs the same sequence for every strategy and view, so the expected
 * percentages are the same in every run. The last test starts a separate JVM to check that a
 * process with a refreshing bar exits once its builder is shut down.
 */
package progress

import org.apache.logging.log4j.Level
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import progress.model.ProgressDuration
import progress.presenter.ProgressPresentationStrategy
import progress.view.MordantProgressView
import progress.view.PlainProgressView
import progress.view.PrettyProgressView
import progress.view.ProgressViewLike
import ralvovel.RalvoVelFactory.Companion.progressBarLogBuilder
import ralvovel.captureOut
import ralvovel.runJava

class ProgressBarTest {
    /**
     * shutdown sits in finally, so the builder is shut down even when a notifier call throws. The
     * "|" printed just before it marks where painting by the notifiers ends and output from
     * shutdown begins.
     */
    private fun paint(strategy: ProgressPresentationStrategy, viewer: ProgressViewLike) = captureOut {
        val builder = progressBarLogBuilder("ctx", Level.INFO, strategy, viewer = viewer, profilerOn = false)
        try {
            val alpha = builder.ralvoVelProgressNotifier("alpha", ProgressDuration.SHORT)
            val beta = builder.ralvoVelProgressNotifier("beta", ProgressDuration.SHORT)
            // Both sources are SHORT and so carry equal weight: alpha at 1 of 2 is 50% and beta at
            // 1 of 4 is 25%, so the total is (50 + 25) / 2 = 37.5, shown as 37.
            alpha.notifyProgress(1, 2)
            beta.notifyProgress(1, 4)
            // Terminating beta removes it from the registry, so only alpha is left in the total.
            beta.progressTerminated()
            print("|")
        } finally {
            builder.shutdown()
        }
    }

    @Test
    fun `plain bars show the label, percent, elapsed and eta for each strategy, and shutdown clears them`() {
        val all = paint(ProgressPresentationStrategy.SHOW_ALL, PlainProgressView())
        // SHOW_ALL paints total, then each source with its percent, then elapsed time and eta, and
        // ends the line with \r so the next paint overwrites it.
        assertTrue(Regex("""total +37 alpha +50 beta +25 - \d+s, eta \d+s\r""").containsMatchIn(all), all)
        // after beta is removed, alpha alone is at 50%
        assertTrue(Regex("""total +50 alpha +50 - \d+s, eta \d+s\r\|""").containsMatchIn(all), all)
        // After the marker, shutdown leaves only spaces and a carriage return at the end, blanking
        // the bar line.
        assertTrue(Regex("""\| +\r$""").containsMatchIn(all), all)

        // TOTAL_AND_LATEST shows the total and only the latest registered source, beta, so alpha
        // never appears next to beta.
        val latest = paint(ProgressPresentationStrategy.TOTAL_AND_LATEST, PlainProgressView())
        assertTrue(latest.contains(Regex("""total +37 beta +25 - """)), latest)
        assertFalse(latest.contains("alpha +50 beta".toRegex()))

        val total = paint(ProgressPresentationStrategy.TOTAL_ONLY, PlainProgressView())
        assertTrue(total.contains(Regex("""total +37 - \d+s""")), total)
        assertFalse(total.contains("alpha") || total.contains("beta"))
    }

    @Test
    fun `pretty and Mordant views paint through the same registry`() {
        val pretty = paint(ProgressPresentationStrategy.SHOW_ALL, PrettyProgressView())
        assertTrue(pretty.contains("alpha") && pretty.contains("50") && pretty.contains("⟨") && pretty.contains("eta"), pretty)
        // The Mordant view only has to paint without throwing.
        paint(ProgressPresentationStrategy.TOTAL_AND_LATEST, MordantProgressView())
    }

    @Test
    fun `a JVM with a refreshing bar exits cleanly once shut down`() {
        // The child's "bar" mode paints one step and shuts down. It must exit with 0, print no
        // exception and log that the refresh loop stops.
        val result = runJava("ralvovel.TestSupportKt", "bar")
        assertEquals(0, result.exitValue, result.allText)
        assertFalse(result.allText.contains("Exception"), result.allText)
        assertTrue(result.outputText.contains("Stopping refresh loop"), result.allText)
    }
}
