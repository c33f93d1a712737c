/*
 * Checks /sTutorials through the shared TestServer console: usage and about, refusal for a player
 * without permission, reloads that pick up edited files or fail on broken YAML, and langFile
 * choosing german or a file added to lang. withFile restores each edited file and reloads
 * afterwards, so later tests see the bundled files again.
 */
package dev.belnodex.sTutorials

import dev.belnodex.sTutorials.TestServer.assertShows
import dev.belnodex.sTutorials.TestServer.dataFolder
import dev.belnodex.sTutorials.TestServer.type
import dev.belnodex.sTutorials.TestServer.withFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.io.File

class CommandsTest {

    @Test
    fun `sTutorials shows usage and about, and reloads edited files, each behind its permission`() {
        val version = Main.instance.pluginMeta.version
        assertShows(type("stutorials", "stutorials about"), "Usage: /sTutorials", "S-Tutorials v$version - by belnodex")
        val refused = type("join C1", "C1: /sTutorials", "C1: /stutorials about", "C1: /stutorials reload")
        // C1 is no op, so each of the three commands must print the refusal; counting exactly
        // three shows that none of them slipped through.
        assertEquals(3, Regex("You don't have permission").findAll(refused).count(), refused)

        withFile("tutorials.yml", { it.replace("  welcome:", "  extra:\n    steps: {}\n  welcome:") }) {
            assertShows(type("stutorials reload"), "All files were reloaded in")
            // C1's first join started the autoTutorial, so it skips that before starting extra,
            // the empty tutorial the edit put ahead of welcome.
            assertShows(type("C1: /tutorial skip", "C1: /tutorial start extra"), "The tutorial extra has started.")
        }
        withFile("lang/english.yml", { it.replace("by %author%", "by someone") }) {
            assertShows(type("stutorials reload", "stutorials about"), "S-Tutorials v$version - belnodex")
        }
    }

    @Test
    fun `a broken file gives the reload error and no time`() {
        withFile("tutorials.yml", { "$it\nbroken: [" }) {
            val out = type("stutorials reload")
            assertShows(out, "The files could not be reloaded, see the console.")
            // A failed reload must not also print the success line with its time.
            assertFalse("reloaded in" in out, out)
        }
    }

    @Test
    fun `langFile picks german or a file dropped into lang, on reload`() {
        val custom = File(dataFolder, "lang/custom.yml")
        // custom.yml is english.yml with one line changed, so only that line tells it apart; the
        // finally block deletes it again.
        custom.writeText(File(dataFolder, "lang/english.yml").readText().replace("Usage: /tutorial", "Custom usage"))
        try {
            withFile("config.yml", { it.replace("langFile: english", "langFile: german") }) {
                assertShows(type("stutorials reload", "tutorial"), "neu geladen", "Verwendung: /tutorial")
            }
            withFile("config.yml", { it.replace("langFile: english", "langFile: custom") }) {
                assertShows(type("stutorials reload", "tutorial"), "Custom usage")
            }
        } finally {
            custom.delete()
        }
    }
}
