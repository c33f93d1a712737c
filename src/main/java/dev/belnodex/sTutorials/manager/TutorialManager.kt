/*
 * Tracks which tutorial each player is running and at which step, and drives a boss bar that shows
 * step progress and the current step's title from the tutorials YAML. Starting a tutorial, for
 * oneself or for another player, checks the name, plays an optional sound, stores a
 * PlayerTutorialData entry at step 1 and shows its bar. nextStep advances the entry and calls
 * completeTutorial once the new step has no section. Skip and complete hide the bar and then drop
 * the entry. The three YAML documents are looked up through ConfigManager on every access rather
 * than held here.
 */
package dev.belnodex.sTutorials.manager

import dev.belnodex.sTutorials.Main
import dev.belnodex.sTutorials.utils.ConfigManager
import dev.dejvokep.boostedyaml.YamlDocument
import net.kyori.adventure.bossbar.BossBar
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.Sound
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Manager for the handling of tutorials.
 * */
object TutorialManager {

    /**
     * main and mm are captured once, when the object is first touched, so Main.instance must
     * already be set by then.
     */
    private val main = Main.instance
    private val mm = main.miniMessage

    private val config: YamlDocument
        get() = ConfigManager.getConfig("config")
    /**
     * The messages document is chosen by the langFile key in config, falling back to "english"
     * when the key is absent.
     */
    private val messages: YamlDocument
        get() = ConfigManager.getConfig(config.getString("langFile", "english"))
    private val tutorials: YamlDocument
        get() = ConfigManager.getConfig("tutorials")

    private val prefix: String
        get() = config.getString("prefix") ?: Main.DEFAULT_PREFIX

    /**
     * step is the numeric key looked up under the tutorial's steps section, starting at 1. bossBar
     * is the one bar instance shown to the player, and the same reference is later passed to
     * hideBossBar.
     */
    data class PlayerTutorialData(val tutorial: String, var step: Int, var bossBar: BossBar)
    /**
     * Keyed by player UUID. A player with an entry here counts as being in a tutorial, and every
     * path that removes an entry hides its bar first. The async chat listener reads it too.
     */
    val tutorialMap = ConcurrentHashMap<UUID, PlayerTutorialData>()

    fun getTutorials(): List<String> {
        /**
         * Passing false lists only the direct children of the tutorials section, one name per
         * tutorial. A missing section gives an empty list.
         */
        return tutorials.getSection("tutorials")?.getRoutesAsStrings(false)?.toList() ?: emptyList()
    }

    // =======================
    //  INFO CHECKS
    // =======================

    fun hasTutorialStarted(player: Player): Boolean {
        return tutorialMap.containsKey(player.uniqueId)
    }

    fun getTutorial(player: Player): String? {
        tutorialMap[player.uniqueId]?.let { return it.tutorial }
        return null
    }

    fun getCurrentStep(player: Player): Int {
        // Returns -1 for a player with no tutorial, so callers can tell that apart from any real
        // step.
        return tutorialMap[player.uniqueId]?.step ?: -1
    }

    fun nextStep(player: Player) {
        // Does nothing for a player who has no entry. Example with steps 1, 2 and 3: going from 1
        // to 2 sets progress to (2-1)/3 ≈ 0.33. Going from 3 to 4 sets it to 1.0, keeps the old
        // title, plays the step sound and then completes the tutorial.
        val data = tutorialMap[player.uniqueId] ?: return

        data.step += 1

        val stepsSection = tutorials.getSection("tutorials.${data.tutorial}.steps")
        // Counts the keys under steps. A missing section counts as 1, so the division below never
        // divides by zero.
        val totalSteps = stepsSection?.getRoutesAsStrings(false)?.size ?: 1

        val progress = (data.step - 1).toFloat() / totalSteps
        // The clamp keeps the value inside the 0..1 range that a boss bar progress takes.
        data.bossBar.progress(progress.coerceIn(0f, 1f))

        if (tutorials.contains("tutorials.${data.tutorial}.steps.${data.step}")) {
            data.bossBar.name(
                mm.deserialize(
                    tutorials.getString(
                        "tutorials.${data.tutorial}.steps.${data.step}.bossBarTitle",
                        "<gray>No BossBarTitle provided for this step!"
                    )
                )
            )
        }

        if(config.getBoolean("sounds.nextStep.enabled")) {
            getSound("sounds.nextStep.sound", "minecraft:entity.player.levelup")?.let { sound ->
                player.playSound(
                    player,
                    sound,
                    config.getFloat("sounds.nextStep.volume"),
                    config.getFloat("sounds.nextStep.pitch")
                )
            }
        }

        // This check runs after the step sound, so finishing the last step plays the step sound
        // and then the completion sound.
        if (!tutorials.contains("tutorials.${data.tutorial}.steps.${data.step}")) {
            completeTutorial(player)
        }
    }

    // =======================
    //  BASIC TUTORIAL CONTROL
    // =======================

    fun startTutorial(player: Player, tutorial: String) {
        // The unknown-name check comes first, then the already-started check, so a running
        // tutorial is never replaced by a new one.
        if (!tutorials.contains("tutorials.$tutorial")) {
            player.sendMessage(mm.deserialize(prefix + messages.getString("commands.tutorial.start.tutorialNotFound").replace("%tutorial%", tutorial)))
            return
        }

        if (hasTutorialStarted(player)) {
            player.sendMessage(mm.deserialize(prefix + messages.getString("commands.tutorial.start.alreadyStarted").replace("%tutorial%", tutorial)))
            return
        }

        if(config.getBoolean("sounds.startTutorial.enabled")) {
            getSound("sounds.startTutorial.sound", "minecraft:entity.player.levelup")?.let { sound ->
                player.playSound(
                    player,
                    sound,
                    config.getFloat("sounds.startTutorial.volume"),
                    config.getFloat("sounds.startTutorial.pitch")
                )
            }
        }

        // The bar starts with the loading title at zero progress. The color text is uppercased to
        // match the enum constant names. An unknown color makes valueOf throw before the entry is
        // stored, so the player is left without a tutorial.
        tutorialMap[player.uniqueId] = PlayerTutorialData(
            tutorial,
            1,
            BossBar.bossBar(
                mm.deserialize(config.getString("bossBar.loadingTitle", "<gray>Loading...")),
                0f,
                BossBar.Color.valueOf(config.getString("bossBar.color", "WHITE").uppercase()),
                BossBar.Overlay.PROGRESS
            )
        )

        // Reads the stored entry back so that the shown bar and the delayed task below share this
        // exact instance.
        val data = tutorialMap[player.uniqueId] ?: return

        player.showBossBar(data.bossBar)

        // Five ticks later the loading title is replaced by the bossBarTitle of whatever step the
        // entry holds at that moment. The task still runs if the tutorial was skipped in the
        // meantime and then renames a bar that is already hidden.
        main.server.scheduler.runTaskLater(main, Runnable {
            data.bossBar.name(
                mm.deserialize(
                    tutorials.getString(
                        "tutorials.${data.tutorial}.steps.${data.step}.bossBarTitle",
                        "<gray>No BossBarTitle provided for this step!"
                    )
                )
            )
        }, 5L)

        player.sendMessage(mm.deserialize(prefix + messages.getString("commands.tutorial.start.started").replace("%tutorial%", tutorial)))
    }

    fun skipTutorial(player: Player) {
        // The sound plays before the entry is removed. The skipped message is sent without
        // replacing %tutorial%.
        if (hasTutorialStarted(player)) {
            if(config.getBoolean("sounds.skipTutorial.enabled")) {
                getSound("sounds.skipTutorial.sound", "minecraft:entity.player.levelup")?.let { sound ->
                    player.playSound(
                        player,
                        sound,
                        config.getFloat("sounds.skipTutorial.volume"),
                        config.getFloat("sounds.skipTutorial.pitch")
                    )
                }
            }

            // The bar is hidden before the entry is removed, because once the entry is gone
            // nothing here can reach the bar again.
            tutorialMap[player.uniqueId]?.let { player.hideBossBar(it.bossBar) }
            tutorialMap.remove(player.uniqueId)
            player.sendMessage(mm.deserialize(prefix + messages.getString("commands.tutorial.skip.skipped")))
        } else {
            player.sendMessage(mm.deserialize(prefix + messages.getString("commands.tutorial.skip.notStarted")))
        }
    }

    // =======================
    //  OTHER PLAYER CONTROL
    // =======================

    fun startTutorialFor(sender: CommandSender, target: Player, tutorial: String) {
        // Works the same as startTutorial, except that errors and confirmations go to the sender
        // while the sound, the bar and the started message go to the target.
        if (!tutorials.contains("tutorials.$tutorial")) {
            sender.sendMessage(mm.deserialize(prefix + messages.getString("commands.tutorial.start.tutorialNotFound").replace("%tutorial%", tutorial)))
            return
        }

        if (hasTutorialStarted(target)) {
            sender.sendMessage(mm.deserialize(
                prefix + messages
                    .getString("commands.tutorial.start.alreadyStartedFor")
                    .replace("%player%", target.name)
                    .replace("%tutorial%", tutorial)
            ))
            return
        }

        if(config.getBoolean("sounds.startTutorial.enabled")) {
            getSound("sounds.startTutorial.sound", "minecraft:entity.player.levelup")?.let { sound ->
                target.playSound(
                    target,
                    sound,
                    config.getFloat("sounds.startTutorial.volume"),
                    config.getFloat("sounds.startTutorial.pitch")
                )
            }
        }

        tutorialMap[target.uniqueId] = PlayerTutorialData(
            tutorial,
            1,
            BossBar.bossBar(
                mm.deserialize(config.getString("bossBar.loadingTitle", "<gray>Loading...")),
                0f,
                BossBar.Color.valueOf(config.getString("bossBar.color", "WHITE").uppercase()),
                BossBar.Overlay.PROGRESS
            )
        )

        // Again reads the stored entry back so the delayed rename acts on the bar that the target
        // is shown.
        val data = tutorialMap[target.uniqueId] ?: return

        target.showBossBar(data.bossBar)

        main.server.scheduler.runTaskLater(main, Runnable {
            data.bossBar.name(
                mm.deserialize(
                    tutorials.getString(
                        "tutorials.${data.tutorial}.steps.${data.step}.bossBarTitle",
                        "<gray>No BossBarTitle provided for this step!"
                    )
                )
            )
        }, 5L)

        sender.sendMessage(mm.deserialize(
            prefix + messages
                .getString("commands.tutorial.start.startedFor")
                .replace("%player%", target.name)
                .replace("%tutorial%", tutorial)
        ))

        // The target receives the same started message as a self-started tutorial, so %player% is
        // not replaced in it.
        target.sendMessage(mm.deserialize(
            prefix + messages
                .getString("commands.tutorial.start.started")
                .replace("%tutorial%", tutorial)
        ))
    }

    fun skipTutorialFor(sender: CommandSender, target: Player) {
        // The name is read before the check so the notStartedFor message can still fill
        // %tutorial%, using "???" when there is none.
        val tutorial = getTutorial(target)

        // Both conditions come from the same map, so they only disagree if the entry changes
        // between the two reads.
        if (hasTutorialStarted(target) && tutorial != null) {
            if(config.getBoolean("sounds.skipTutorial.enabled")) {
                getSound("sounds.skipTutorial.sound", "minecraft:entity.player.levelup")?.let { sound ->
                    target.playSound(
                        target,
                        sound,
                        config.getFloat("sounds.skipTutorial.volume"),
                        config.getFloat("sounds.skipTutorial.pitch")
                    )
                }
            }

            tutorialMap[target.uniqueId]?.let { target.hideBossBar(it.bossBar) }
            tutorialMap.remove(target.uniqueId)

            sender.sendMessage(mm.deserialize(
                prefix + messages
                    .getString("commands.tutorial.skip.skippedFor")
                    .replace("%player%", target.name)
                    .replace("%tutorial%", tutorial)
            ))

            target.sendMessage(mm.deserialize(
                prefix + messages
                    .getString("commands.tutorial.skip.skipped")
                    .replace("%tutorial%", tutorial)
                    .replace("%player%", target.name)
            ))
        } else {
            sender.sendMessage(mm.deserialize(
                prefix + messages
                    .getString("commands.tutorial.skip.notStartedFor")
                    .replace("%player%", target.name)
                    .replace("%tutorial%", tutorial ?: "???")
            ))
        }
    }

    /**
     * Reached from nextStep when the steps run out, or called directly. The player gets the
     * notStarted message if no entry exists.
     */
    fun completeTutorial(player: Player) {
        if (hasTutorialStarted(player)) {
            // Returns silently if the entry disappeared between the started check and this read.
            val tutorial = getTutorial(player) ?: return

            // The bar is hidden and the entry removed before the completion sound and message, so
            // no tutorial state is left when they fire.
            tutorialMap[player.uniqueId]?.let { player.hideBossBar(it.bossBar) }
            tutorialMap.remove(player.uniqueId)

            if(config.getBoolean("sounds.completeTutorial.enabled")) {
                getSound("sounds.completeTutorial.sound", "minecraft:entity.player.levelup")?.let { sound ->
                    player.playSound(
                        player,
                        sound,
                        config.getFloat("sounds.completeTutorial.volume"),
                        config.getFloat("sounds.completeTutorial.pitch")
                    )
                }
            }

            player.sendMessage(mm.deserialize(prefix + messages.getString("events.tutorialCompleted").replace("%tutorial%", tutorial)))
        } else {
            player.sendMessage(mm.deserialize(prefix + messages.getString("commands.tutorial.complete.notStarted")))
        }
    }

    private fun getSound(path: String, fallback: String): Sound? {
        // Reads the configured name, or the fallback when the key is absent, lowercases it and
        // parses it as a key. A name without a namespace, such as "entity.player.levelup",
        // resolves under minecraft.
        val key = NamespacedKey.fromString(config.getString(path, fallback).lowercase())
        // A malformed key or an unregistered sound yields null, and every caller then skips
        // playing the sound.
        return key?.let { Registry.SOUNDS.get(it) }
    }

}
