/*
 * Plays players through the bundled welcome tutorial on the shared TestServer and checks the
 * printed sounds, boss bar and messages: starting and skipping for oneself and for others, the
 * refusals of each, step progress by chat, command and reaching coordinates, a coordinates step
 * lacking a world, the autoTutorial on first join and the skip on quit, and silent sounds. Each
 * test uses its own player names, as players and their first-join state last for the whole run.
 */
package dev.belnodex.sTutorials

import dev.belnodex.sTutorials.TestServer.assertShows
import dev.belnodex.sTutorials.TestServer.sameTick
import dev.belnodex.sTutorials.TestServer.type
import dev.belnodex.sTutorials.TestServer.withFile
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class TutorialTest {

    @Test
    fun `a player starts and skips a tutorial`() {
        // Joining for the first time starts the autoTutorial, so T1 skips it before starting
        // welcome itself.
        type("join T1", "T1: /tutorial skip")
        assertShows(type("T1: /tutorial start welcome"), "[T1] sound minecraft:entity.player.levelup",
            "[T1] boss bar shown: Loading...", "[T1] S-Tutorials ⚡ The tutorial welcome has started.",
            "[T1] boss bar title: Step 1: write hello in the chat")
        assertShows(type("T1: /tutorial skip"), "[T1] sound minecraft:entity.villager.no", "[T1] boss bar hidden",
            "[T1] S-Tutorials ⚡ The tutorial was skipped.")
    }

    @Test
    fun `start and skip refuse what cannot be done`() {
        val out = type("join T2", "tutorial start welcome", "T2: /tutorial start welcome", "T2: /tutorial start nope",
            "T2: /tutorial skip", "T2: /tutorial skip")
        // Console messages print without a player prefix, so the leading newline ties this refusal
        // to the console's own start attempt rather than to a player.
        assertShows(out, "\nS-Tutorials ⚡ Only players can do this.", "[T2] S-Tutorials ⚡ You are already in a tutorial.",
            "[T2] S-Tutorials ⚡ There is no tutorial nope.", "[T2] S-Tutorials ⚡ You are not in a tutorial.")
    }

    @Test
    fun `console and staff start and skip a tutorial for another player`() {
        type("join T3", "T3: /tutorial skip", "join Staff", "op Staff")
        assertShows(type("Staff: /tutorial startFor T3 welcome", "tutorial skipFor T3"),
            "[Staff] S-Tutorials ⚡ The tutorial welcome has started for T3.", "[T3] S-Tutorials ⚡ The tutorial welcome has started.",
            "\nS-Tutorials ⚡ The tutorial welcome of T3 was skipped.", "[T3] S-Tutorials ⚡ The tutorial was skipped.")
    }

    @Test
    fun `startFor and skipFor refuse what cannot be done`() {
        val out = type("join T4", "tutorial startFor nobody welcome", "tutorial startFor T4 welcome",
            "T4: /tutorial skipFor T4", "tutorial skipFor T4", "tutorial skipFor T4")
        assertShows(out, "The player nobody is not online.", "\nS-Tutorials ⚡ T4 is already in a tutorial.",
            "[T4] S-Tutorials ⚡ You don't have permission to do this.", "\nS-Tutorials ⚡ T4 is not in a tutorial.")
    }

    @Test
    fun `steps advance by chat, command and reaching the point, then the tutorial completes once`() {
        type("join T5")
        // At step 1 none of these advances: chat that only contains hello does not count, while
        // HELLO below does, and the command and the coordinates belong to later steps.
        assertFalse("Next step" in type("T5: hello there", "T5: /tutorial skipFor x", "move T5 10 64 13"))
        // Both lines come in before the tasks run, yet only one advance may follow: progress
        // 0.33333334 is 1/3 as a float, and step 3 must not appear.
        val chat = sameTick("T5: HELLO", "T5: hello")
        assertShows(chat, "[T5] boss bar progress: 0.33333334", "[T5] boss bar title: Step 2: type /tutorial",
            "[T5] sound minecraft:entity.experience_orb.pickup", "[T5] S-Tutorials ⚡ Next step: The tutorial command - Type /tutorial.")
        assertFalse("Find the spawn" in chat, chat)
        // The same holds for two /tutorial commands within one tick: one advance, to step 3 only.
        assertShows(sameTick("T5: /tutorial", "T5: /tutorial"), "Next step: Find the spawn")
        // The right coordinates in world_nether must not complete the step, so the world has to
        // match as well.
        assertFalse("completed" in type("move T5 10 64 11 world_nether"))
        val end = type("move T5 10 64 11 world")
        assertShows(end, "[T5] boss bar hidden", "[T5] sound minecraft:ui.toast.challenge_complete",
            "[T5] S-Tutorials ⚡ You completed the tutorial welcome!")
        // No not-in-a-tutorial reply may follow the completion, as the tutorial has to end just
        // once.
        assertFalse("not in a tutorial" in end, end)
    }

    @Test
    fun `a coordinates step without a world tells the player`() {
        val step = "  noWorld:\n    steps:\n      1:\n        action:\n          type: REACH_COORDINATES\n          coordinates: {x: 0, y: 0, z: 0}\n"
        withFile("tutorials.yml", { it.replace("tutorials:\n", "tutorials:\n$step") }) {
            // The reload makes noWorld known, and T6 skips the autoTutorial from its first join
            // before starting noWorld.
            type("stutorials reload", "join T6", "T6: /tutorial skip", "T6: /tutorial start noWorld")
            assertShows(type("move T6 0 0 0"), "[T6] S-Tutorials ⚡ This step names no world")
        }
    }

    @Test
    fun `first join starts the autoTutorial, a later join does not, and quitting skips`() {
        assertShows(type("join T7"), "[T7] S-Tutorials ⚡ The tutorial welcome has started.")
        assertShows(type("quit T7"), "[T7] S-Tutorials ⚡ The tutorial was skipped.")
        assertFalse("has started" in type("join T7"))
        // An empty and an unknown autoTutorial must both start nothing; each pass joins a new
        // name, T7"" or T7nope, so it is that player's first join.
        for (auto in listOf("\"\"", "nope")) {
            withFile("config.yml", { it.replace("autoTutorial: welcome", "autoTutorial: $auto") }) {
                assertFalse("has started" in type("stutorials reload", "join T7$auto"))
            }
        }
    }

    @Test
    fun `a disabled sound or an unknown sound key plays nothing`() {
        // The first enabled: true in config.yml becomes false, and the skip sound's key gets a
        // space, which makes it no valid namespaced key.
        withFile("config.yml", { it.replaceFirst("enabled: true", "enabled: false").replace("entity.villager.no", "no sound") }) {
            val out = type("stutorials reload", "join T8", "T8: /tutorial skip")
            assertShows(out, "[T8] S-Tutorials ⚡ The tutorial welcome has started.", "[T8] S-Tutorials ⚡ The tutorial was skipped.")
            assertFalse("] sound " in out, out)
        }
    }
}
