/*
 * Moves each player through a tutorial in response to server events. Joining can start a
 * configured tutorial for a first-time player, and quitting skips any tutorial in progress. Chat,
 * command and move events each look up the player's current step in the tutorials config and check
 * whether its action type and value match what the player did. A match queues an advance on the
 * main thread, which first confirms the tutorial and step have not changed since the event. It
 * then calls nextStep and sendNextStepOrFinish, which announces the following step or completes
 * the tutorial.
 */
package dev.belnodex.sTutorials.listeners

import dev.belnodex.sTutorials.Main
import dev.belnodex.sTutorials.manager.TutorialManager
import dev.belnodex.sTutorials.utils.ConfigManager
import dev.belnodex.sTutorials.utils.MMUtil
import io.papermc.paper.event.player.AsyncChatEvent
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent

class TutorialListener : Listener {

    /**
     * Both are read once, when the listener is built, so Main.instance and its MiniMessage must
     * already exist by then.
     */
    private val main = Main.instance
    private val mm: MiniMessage = main.miniMessage

    /**
     * These getters call ConfigManager on every read and keep no copy in this class.
     */
    private val config get() = ConfigManager.getConfig("config")
    /**
     * The language file's name comes from the langFile key and is "english" when that key is
     * absent.
     */
    private val messages get() = ConfigManager.getConfig(config.getString("langFile", "english"))
    private val tutorials get() = ConfigManager.getConfig("tutorials")
    private val prefix: String get() = config.getString("prefix") ?: Main.DEFAULT_PREFIX

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) {
        val player = event.player
        // A missing or empty autoTutorial key turns auto-start off.
        val autoTutorialId = config.getString("autoTutorial") ?: return

        if (autoTutorialId.isEmpty()) return

        // Only players joining for the first time qualify. The id must also exist under tutorials,
        // and no tutorial may already be running.
        if (!player.hasPlayedBefore()) {
            if (tutorials.contains("tutorials.$autoTutorialId") && !TutorialManager.hasTutorialStarted(player)) {
                TutorialManager.startTutorial(player, autoTutorialId)
            }
        }
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player
        if (TutorialManager.hasTutorialStarted(player)) {
            TutorialManager.skipTutorial(player)
        }
    }

    @EventHandler
    fun onPlayerChat(event: AsyncChatEvent) {
        val player = event.player
        val message = MMUtil.getTextFromComponent(event.message())

        if (!TutorialManager.hasTutorialStarted(player)) return
        val tutorialKey = TutorialManager.getTutorial(player) ?: return
        val currentStep = TutorialManager.getCurrentStep(player)
        // The step's section key is the player's current step index. If no section has that key,
        // the event is ignored.
        val stepSection = tutorials.getSection("tutorials.$tutorialKey.steps.$currentStep") ?: return

        val actionType = stepSection.getString("action.type") ?: return
        if (actionType.equals("MESSAGE", ignoreCase = true)) {
            val expected = stepSection.getString("action.content") ?: return
            // The whole chat text must equal the expected content, ignoring case. For example,
            // "Hello" matches content "hello", but "hello there" does not.
            if (message.equals(expected, ignoreCase = true)) {
                // Chat is async, so advance the tutorial on the main thread, once per step even when
                // the text came twice before the task runs
                Bukkit.getScheduler().runTask(main, Runnable {
                    if (TutorialManager.getTutorial(player) != tutorialKey || TutorialManager.getCurrentStep(player) != currentStep) return@Runnable
                    TutorialManager.nextStep(player)
                    sendNextStepOrFinish(player, tutorialKey)
                })
            }
        }
    }

    @EventHandler
    fun onPlayerCommand(event: PlayerCommandPreprocessEvent) {
        val player = event.player
        val command = event.message

        if (!TutorialManager.hasTutorialStarted(player)) return
        val tutorialKey = TutorialManager.getTutorial(player) ?: return
        val currentStep = TutorialManager.getCurrentStep(player)
        val stepSection = tutorials.getSection("tutorials.$tutorialKey.steps.$currentStep") ?: return

        val actionType = stepSection.getString("action.type") ?: return
        if (actionType.equals("COMMAND", ignoreCase = true)) {
            val expected = stepSection.getString("action.command") ?: return
            // A Bukkit command message keeps its leading slash and arguments, so action.command
            // must be written like "/spawn" and match in full. The command is not cancelled and
            // still runs.
            if (command.equals(expected, ignoreCase = true)) {
                // The tutorial and step are checked again here, as in the chat handler, so several
                // matching commands queued before this runs advance the tutorial only one step.
                Bukkit.getScheduler().runTask(main, Runnable {
                    if (TutorialManager.getTutorial(player) != tutorialKey || TutorialManager.getCurrentStep(player) != currentStep) return@Runnable
                    TutorialManager.nextStep(player)
                    sendNextStepOrFinish(player, tutorialKey)
                })
            }
        }
    }

    @EventHandler
    fun onPlayerMove(event: PlayerMoveEvent) {
        val player = event.player

        if (!TutorialManager.hasTutorialStarted(player)) return
        val tutorialKey = TutorialManager.getTutorial(player) ?: return
        val currentStep = TutorialManager.getCurrentStep(player)
        val stepSection = tutorials.getSection("tutorials.$tutorialKey.steps.$currentStep") ?: return

        val actionType = stepSection.getString("action.type") ?: return
        if (actionType.equals("REACH_COORDINATES", ignoreCase = true)) {
            val coords = stepSection.getSection("action.coordinates") ?: return
            val worldName = coords.getString("world")
            // With no world configured, this message is sent on every move the player makes while
            // the step is active.
            if (worldName == null) {
                player.sendMessage(mm.deserialize(prefix + messages.getString("events.coordinatesWorldNotFound")))
                return
            }
            val x = coords.getInt("x")
            val y = coords.getInt("y")
            val z = coords.getInt("z")

            // The target uses the player's current world, because Location.distance throws when
            // the two worlds differ. The world name is compared on its own below. For example,
            // with a target of (10, 64, 10), a player at (11, 64, 12) is √5 ≈ 2.24 away and
            // arrives, while one at (12, 64, 12) is √8 ≈ 2.83 away and does not.
            val targetLoc = org.bukkit.Location(player.world, x.toDouble(), y.toDouble(), z.toDouble())
            // A player in the configured world within 2.5 blocks of the configured point counts as
            // arrived; the coordinates are whole numbers read from the step's section.
            if (player.world.name == worldName && player.location.distance(targetLoc) < 2.5) {
                // The distance check runs on every move event, so this advance is queued on the
                // main thread rather than done inline; the step is re-read there, so moves queued
                // before it runs advance it only once.
                Bukkit.getScheduler().runTask(main, Runnable {
                    if (TutorialManager.getTutorial(player) != tutorialKey || TutorialManager.getCurrentStep(player) != currentStep) return@Runnable
                    TutorialManager.nextStep(player)
                    sendNextStepOrFinish(player, tutorialKey)
                })
            }
        }
    }

    /**
     * Called after nextStep, so the current step index already points at the following step. If
     * that step has no section in the tutorials file, the tutorial is treated as finished and
     * completed, unless nextStep has completed it already.
     */
    private fun sendNextStepOrFinish(player: org.bukkit.entity.Player, tutorialKey: String) {
        // For example, after nextStep moves the player from step 2, this reads 3. If steps.3
        // exists, its title and description are sent; otherwise the tutorial is completed.
        val currentStep = TutorialManager.getCurrentStep(player)
        val nextStepSection = tutorials.getSection("tutorials.$tutorialKey.steps.$currentStep")

        if (nextStepSection != null) {
            // Missing fields get defaults, so the message always has text, such as "Step 3" for
            // the title.
            val title = nextStepSection.getString("title") ?: "Step $currentStep"
            val desc = nextStepSection.getString("description") ?: "No description provided."
            // The two placeholders are replaced before the whole string is parsed as MiniMessage,
            // so tags inside a step's title or description are rendered.
            player.sendMessage(mm.deserialize(prefix + messages.getString("events.nextStep").replace("%step_title%", title).replace("%step_description%", desc)))
        } else if (TutorialManager.hasTutorialStarted(player)) {
            TutorialManager.completeTutorial(player)
        }
    }
}
