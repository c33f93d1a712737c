/*
 * Builds the Brigadier tree for the tutorial command, registered with the alias tuto, with start,
 * startFor, skip and skipFor branches. Each branch checks sender type and permission, resolves any
 * named player among those online, and hands the actual work to TutorialManager. Messages come
 * from the language config chosen by langFile and are prefixed and rendered with MiniMessage on
 * each call, so replies follow the current configuration. Handlers return 0 when they stop early
 * and 1 when the call reaches TutorialManager.
 */
package dev.belnodex.sTutorials.commands

import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import dev.belnodex.sTutorials.Main
import dev.belnodex.sTutorials.manager.TutorialManager
import dev.belnodex.sTutorials.utils.ConfigManager
import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.command.brigadier.Commands
import org.bukkit.Bukkit
import org.bukkit.entity.Player

object TutorialCommand {

    /**
     * Captured on first use of the object, so Main.instance must already be assigned.
     */
    private val main = Main.instance
    private val mm = main.miniMessage

    private val config get() = ConfigManager.getConfig("config")
    private val messages get() = ConfigManager.getConfig(config.getString("langFile", "english"))
    private val prefix get() = config.getString("prefix") ?: Main.DEFAULT_PREFIX

    fun get(): LiteralArgumentBuilder<CommandSourceStack> {
        val commandBuilder = Commands.literal("tutorial")
            .executes { context ->
                val sender = context.source.sender

                // sTutorials.use gates only this usage reply; each subcommand checks its own
                // permission, so a sender with sTutorials.start alone can still start a tutorial.
                if(!sender.hasPermission("sTutorials.use")) {
                    sender.sendMessage(mm.deserialize(prefix + messages.getString("general.noPerms")))
                    return@executes 0
                }

                sender.sendMessage(mm.deserialize(prefix + messages.getString("commands.tutorial.usage")))
                return@executes 1
            }
            .then(Commands.literal("start")
                .then(Commands.argument("tutorial", StringArgumentType.word())
                    .executes { context ->
                        val sender = context.source.sender
                        // The player check comes first, so the console gets the noPlayer message
                        // rather than noPerms.
                        if(sender !is Player) {
                            sender.sendMessage(mm.deserialize(prefix + messages.getString("general.noPlayer")))
                            return@executes 0
                        }

                        if(!sender.hasPermission("sTutorials.start")) {
                            sender.sendMessage(mm.deserialize(prefix + messages.getString("general.noPerms")))
                            return@executes 0
                        }

                        // The key is passed as typed; whether it names a tutorial is left to
                        // TutorialManager.
                        val tutorialKey = StringArgumentType.getString(context, "tutorial")
                        TutorialManager.startTutorial(sender, tutorialKey)

                        return@executes 1
                    }
                )
            )
            .then(Commands.literal("startFor")
                .then(Commands.argument("player", StringArgumentType.word())
                    .then(Commands.argument("tutorial", StringArgumentType.word())
                        .executes { context ->
                            val sender = context.source.sender
                            // There is no Player check here, so the console can start tutorials
                            // for others; the sender is passed on alongside the target.
                            if(!sender.hasPermission("sTutorials.startFor")) {
                                sender.sendMessage(mm.deserialize(prefix + messages.getString("general.noPerms")))
                                return@executes 0
                            }

                            val playerName = StringArgumentType.getString(context, "player")
                            val tutorialKey = StringArgumentType.getString(context, "tutorial")

                            // Only online players match, by full name ignoring case, e.g. steve
                            // finds Steve but Ste finds no one.
                            val target = Bukkit.getPlayerExact(playerName)
                            if (target == null) {
                                // %player% is filled with the name exactly as typed.
                                sender.sendMessage(mm.deserialize(prefix + messages.getString("general.playerNotFound").replace("%player%", playerName)))
                                return@executes 0
                            }

                            TutorialManager.startTutorialFor(sender, target, tutorialKey)
                            return@executes 1
                        }
                    )
                )
            )
            .then(Commands.literal("skip")
                .executes { context ->
                    val sender = context.source.sender
                    if(sender !is Player) {
                        sender.sendMessage(mm.deserialize(prefix + messages.getString("general.noPlayer")))
                        return@executes 0
                    }

                    if(!sender.hasPermission("sTutorials.skip")) {
                        sender.sendMessage(mm.deserialize(prefix + messages.getString("general.noPerms")))
                        return@executes 0
                    }

                    TutorialManager.skipTutorial(sender)
                    return@executes 1
                }
            )
            .then(Commands.literal("skipFor")
                .then(Commands.argument("player", StringArgumentType.word())
                    .executes { context ->
                        val sender = context.source.sender
                        // Like startFor, this branch has no Player check and resolves the target
                        // the same way before delegating.
                        if(!sender.hasPermission("sTutorials.skipFor")) {
                            sender.sendMessage(mm.deserialize(prefix + messages.getString("general.noPerms")))
                            return@executes 0
                        }

                        val playerName = StringArgumentType.getString(context, "player")
                        val target = Bukkit.getPlayerExact(playerName)
                        if (target == null) {
                            sender.sendMessage(mm.deserialize(prefix + messages.getString("general.playerNotFound").replace("%player%", playerName)))
                            return@executes 0
                        }

                        TutorialManager.skipTutorialFor(sender, target)
                        return@executes 1
                    }
                )
            )

        // An unbuilt builder is returned; Main calls build() when registering it.
        return commandBuilder
    }
}
