/*
 * Checks, on the shared TestServer, what the plug-in does at start: the bundled files in its data
 * folder, its config count and enable lines, its commands and aliases, the fallback to english
 * when langFile is missing, the update check against the local Modrinth, and bStats writing its
 * config.
 */
package dev.belnodex.sTutorials

import dev.belnodex.sTutorials.TestServer.assertShows
import dev.belnodex.sTutorials.TestServer.capture
import dev.belnodex.sTutorials.TestServer.dataFolder
import dev.belnodex.sTutorials.TestServer.type
import dev.belnodex.sTutorials.TestServer.withFile
import dev.belnodex.sTutorials.utils.UpdateChecker
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File

class MainTest {

    @Test
    fun `start writes the bundled files, registers the commands and enables`() {
        for (path in listOf("config.yml", "tutorials.yml", "data.yml", "lang/english.yml", "lang/german.yml")) {
            assert(File(dataFolder, path).isFile) { path }
        }
        assertShows(TestServer.startLog, "Loaded 5 configs!", "Plugin has been enabled!")
        // M1 types the alias /tuto and gets the tutorial usage, while the console's s-tutorials
        // label answers with the about line.
        assertShows(type("join M1", "M1: /tuto", "s-tutorials about"), "[M1] S-Tutorials ⚡ Usage: /tutorial", "S-Tutorials v")
    }

    @Test
    fun `a config without langFile warns, falls back to english and saves it`() {
        withFile("config.yml", { it.replace(Regex("(?m)^langFile:.*$"), "") }) {
            // loadConfigFiles is called directly so only its own output is captured; withFile then
            // restores config.yml and reloads.
            val log = capture { Main.instance.loadConfigFiles() }
            assertShows(log, "No language file specified in config.yml! Defaulting to english.yml.")
            assertShows(File(dataFolder, "config.yml").readText(), "langFile: english")
        }
    }

    @Test
    fun `update check compares the running version with the latest release`() {
        assertShows(TestServer.startLog, "You are using the latest version of S-Tutorials!")
        try {
            TestServer.latest.set("9.9")
            assertEquals("9.9", UpdateChecker.getLatestModrinthRelease("s-tutorials"))
            // With the local Modrinth answering 9.9, the running version no longer counts as the
            // latest.
            assertFalse(Main.instance.isLatestVersion())
            // The local server has no handler under /nothing, so its error reply is no JSON array
            // and the lookup gives null.
            System.setProperty("modrinth.api", "http://127.0.0.1:${TestServer.modrinth.address.port}/nothing")
            assertNull(UpdateChecker.getLatestModrinthRelease("s-tutorials"))
        } finally {
            TestServer.latest.set(null)
            // Both are reset because the property and latest last for the whole run and later
            // tests rely on them.
            System.setProperty("modrinth.api", "http://127.0.0.1:${TestServer.modrinth.address.port}")
        }
    }

    @Test
    fun `bStats metrics start and write their config`() {
        assertShows(File(TestServer.folder, "plugins/bStats/config.yml").readText(), "enabled: true", "serverUuid")
    }
}
