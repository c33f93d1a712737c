// Stand-in for the Paper server: not a Minecraft server. It loads plug-ins, ticks their tasks and turns
// console lines into what players do (join, quit, chat, type a command, move) and console commands.
package org.bukkit

import com.mojang.brigadier.builder.ArgumentBuilder
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.command.brigadier.Commands
import io.papermc.paper.event.player.AsyncChatEvent
import io.papermc.paper.plugin.lifecycle.event.types.ReloadableRegistrarEvent
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.bukkit.scheduler.BukkitTask
import org.yaml.snakeyaml.Yaml
import java.io.File
import kotlin.concurrent.thread

internal fun plain(component: Component) = PlainTextComponentSerializer.plainText().serialize(component)

class Server(private val folder: File) {
    private class Task(val due: Long, val task: Runnable) : BukkitTask

    private val plugins = mutableListOf<JavaPlugin>()
    private val permissionDefaults = mutableMapOf<String, Any?>()
    private val commands = Commands()
    private val players = mutableMapOf<String, Player>()
    private val online = mutableMapOf<String, Player>()
    private val ops = mutableSetOf<String>()
    private val tasks = mutableListOf<Task>()
    @Volatile private var currentTick = 0L

    val pluginManager = PluginManager()
    val onlinePlayers: Collection<Player> get() = online.values.toList()
    val scheduler = object : BukkitScheduler {
        override fun runTask(plugin: Plugin, task: Runnable) = runTaskLater(plugin, task, 1)
        override fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long): BukkitTask =
            Task(currentTick + delay, task).also { synchronized(tasks) { tasks += it } }
        override fun runTaskAsynchronously(plugin: Plugin, task: Runnable): BukkitTask =
            Task(currentTick, task).also { thread { task.run() } }
    }
    private val console = object : CommandSender {
        override val name = "CONSOLE"
        override fun hasPermission(name: String) = true
        override fun sendMessage(message: Component) = println(plain(message))
    }

    init {
        Bukkit.server = this
    }

    fun getPlayerExact(name: String) = online[name.lowercase()]

    /** Ops hold every permission; other players those that a plugin.yml declares with default: true. */
    internal fun permits(player: Player, permission: String) =
        player.name.lowercase() in ops || permissionDefaults[permission.lowercase()] == true

    /** Loads the plug-in whose plugin.yml the class loader holds; its data folder is plugins/<name>. */
    fun loadPlugin(loader: ClassLoader) {
        val yml = Yaml().load<Map<String, Any?>>(loader.getResourceAsStream("plugin.yml"))
        val description = PluginDescriptionFile(yml["name"].toString(), yml["version"].toString(),
            (yml["authors"] as? List<*>)?.map { it.toString() } ?: emptyList())
        (yml["permissions"] as? Map<*, *>)?.forEach { (permission, settings) ->
            permissionDefaults[permission.toString().lowercase()] = (settings as? Map<*, *>)?.get("default")
        }
        val plugin = loader.loadClass(yml["main"].toString()).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.init(this, description, File(folder, "plugins/${description.name}"))
        plugins += plugin
    }

    /** Enables every plug-in, then hands the command registration event to their handlers. */
    fun enable() {
        plugins.forEach { it.isEnabled = true; it.onEnable() }
        val event = ReloadableRegistrarEvent(commands)
        plugins.forEach { plugin -> plugin.lifecycleManager.handlers.forEach { it(event) } }
    }

    fun disable() = plugins.forEach { it.onDisable(); it.isEnabled = false }

    /** One tick: runs the tasks that are due. */
    fun tick() {
        currentTick++
        val due = synchronized(tasks) { tasks.filter { it.due <= currentTick }.also { tasks.removeAll(it) } }
        due.forEach { it.task.run() }
    }

    /** One console line: join/quit/op NAME, move NAME X Y Z [WORLD], "NAME: text" or "NAME: /command", else a console command. */
    fun line(text: String) {
        val words = text.trim().split(Regex("\\s+"))
        val typed = Regex("(\\w+): (.+)").matchEntire(text.trim())
        when {
            typed != null -> onlinePlayer(typed.groupValues[1])?.let { type(it, typed.groupValues[2]) }
            words[0] == "join" && words.size == 2 -> {
                val player = players.getOrPut(words[1].lowercase()) { Player(words[1], this) }
                online[words[1].lowercase()] = player
                println("${player.name} joined the game")
                pluginManager.callEvent(PlayerJoinEvent(player))
                player.playedBefore = true
            }
            words[0] == "quit" && words.size == 2 -> onlinePlayer(words[1])?.let {
                pluginManager.callEvent(PlayerQuitEvent(it))
                online.remove(it.name.lowercase())
                println("${it.name} left the game")
            }
            words[0] == "op" && words.size == 2 -> {
                ops += words[1].lowercase()
                println("Made ${words[1]} a server operator")
            }
            words[0] == "move" && words.size in 5..6 -> onlinePlayer(words[1])?.let {
                // The player's location is already the new one when PlayerMoveEvent is called,
                // unlike Bukkit, where the event comes before the move and can cancel it; a move
                // naming no world keeps the current world.
                it.location = Location(words.getOrNull(5)?.let(::World) ?: it.world, words[2].toDouble(), words[3].toDouble(), words[4].toDouble())
                pluginManager.callEvent(PlayerMoveEvent(it))
            }
            else -> dispatch(console, text)
        }
    }

    private fun onlinePlayer(name: String) = online[name.lowercase()] ?: null.also { println("$name is not online") }

    private fun type(player: Player, message: String) {
        if (message.startsWith("/")) {
            println("${player.name} issued server command: $message")
            pluginManager.callEvent(PlayerCommandPreprocessEvent(player, message))
            // The command is dispatched whatever the preprocess handlers did, whereas Bukkit skips
            // a command whose preprocess event was cancelled.
            dispatch(player, message.substring(1))
        } else {
            println("<${player.name}> $message")
            // The chat event is called at once on this thread, unlike Paper, which calls
            // AsyncChatEvent for players' chat off the main thread.
            pluginManager.callEvent(AsyncChatEvent(player, Component.text(message)))
        }
    }

    /** The label or alias matches case-insensitively, then each word goes down the command tree. */
    private fun dispatch(sender: CommandSender, line: String) {
        val words = line.trim().split(Regex("\\s+"))
        val arguments = mutableMapOf<String, String>()
        var node: ArgumentBuilder<CommandSourceStack, *>? = commands.roots[words[0].lowercase()]
        for (word in words.drop(1)) {
            val children = node?.children ?: break
            node = children.firstOrNull { it is LiteralArgumentBuilder && it.name == word }
                ?: children.firstOrNull { it !is LiteralArgumentBuilder }?.also { arguments[it.name] = word }
        }
        val command = node?.command ?: return sender.sendMessage(Component.text("Unknown or incomplete command: $line"))
        command(CommandContext(CommandSourceStack(sender), arguments))
    }
}
