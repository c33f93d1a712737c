/*
 * Builds the Brigadier tree for the sTutorials command, registered with the alias s-tutorials: the
 * bare command shows usage, about shows version and authors, and reload re-reads configuration.
 * Config, messages and prefix are getters evaluated on every access, so a reload or a changed
 * langFile applies to the next reply without rebuilding the tree. Every branch checks its
 * permission first and returns 0 when refused or failing, 1 otherwise.
 */
package dev.belnodex.sTutorials.commands

import com.mojang.brigadier.builder.LiteralArgumentBuilder
import dev.belnodex.sTutorials.Main
import dev.belnodex.sTutorials.utils.ConfigManager
import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.command.brigadier.Commands
import kotlin.system.measureTimeMillis

object MainCommand {

    /**
     * Read when the object is first touched, which requires Main.instance to be set already.
     */
    private val main = Main.instance
    private val mm = main.miniMessage

    private val config get() = ConfigManager.getConfig("config")
    private val messages get() = ConfigManager.getConfig(config.getString("langFile", "english"))
    private val prefix get() = config.getString("prefix") ?: Main.DEFAULT_PREFIX

    fun get(): LiteralArgumentBuilder<CommandSourceStack> {
        val commandBuilder = Commands.literal("sTutorials")
            .executes { context ->
                val sender = context.source.sender
                // Usage is shown to anyone holding at least one of the two admin permissions.
                if(!sender.hasPermission("sTutorials.admin.about") && !sender.hasPermission("sTutorials.admin.reload")) {
                    sender.sendMessage(mm.deserialize(prefix + messages.getString("general.noPerms")))
                    return@executes 0
                }

                sender.sendMessage(mm.deserialize(prefix + messages.getString("commands.stutorials.usage")))
                return@executes 1
            }
            .then(Commands.literal("about")
                .executes { context ->
                    val sender = context.source.sender
                    if (!sender.hasPermission("sTutorials.admin.about")) {
                        sender.sendMessage(mm.deserialize(prefix + messages.getString("general.noPerms")))
                        return@executes 0
                    }

                    var aboutMessage = messages.getString("commands.stutorials.about", null)
                    // The built-in template replaces a translation that is absent or lacks either
                    // placeholder, e.g. a text with %version% but no %author%, so the output
                    // always names both.
                    if(aboutMessage == null || !aboutMessage.contains("%version%") || !aboutMessage.contains("%author%"))
                        aboutMessage = "<gray>" + main.pluginMeta.name + " v%version% <dark_gray>- <gray>%author%"

                    sender.sendMessage(mm.deserialize(prefix + aboutMessage
                        .replace("%version%", main.pluginMeta.version)
                        .replace("%author%", main.pluginMeta.authors.joinToString(", ")))
                    )
                    return@executes 1
                }
            )
            .then(Commands.literal("reload")
                .executes { context ->
                    val sender = context.source.sender
                    if (!sender.hasPermission("sTutorials.admin.reload")) {
                        sender.sendMessage(mm.deserialize(prefix + messages.getString("general.noPerms")))
                        return@executes 0
                    }

                    // Config is reloaded first so the language scan and the reload of all configs
                    // see the current settings; the elapsed milliseconds cover all three steps,
                    // and any exception ends the command with the error message and a stack trace.
                    val elapsedTime = runCatching { measureTimeMillis {
                        ConfigManager.reloadConfig("config")
                        main.loadLangFiles()
                        ConfigManager.reloadAllConfigs()
                    } }.getOrElse { e ->
                        sender.sendMessage(mm.deserialize(prefix + messages.getString("commands.stutorials.reload.error")))
                        e.printStackTrace()
                        return@executes 0
                    }

                    ConfigManager.reloadAllConfigs()

                    sender.sendMessage(mm.deserialize(prefix + messages.getString("commands.stutorials.reload.reloaded").replace("%time%", elapsedTime.toString())))
                    return@executes 1
                }
            )

        return commandBuilder
    }

}
