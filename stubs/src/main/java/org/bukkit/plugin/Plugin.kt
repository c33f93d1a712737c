// Stand-in for the Paper server (Bukkit plug-in API): only what the plug-in and bStats call.
package org.bukkit.plugin

import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerEvent
import java.io.File
import java.util.logging.Logger

interface Plugin {
    val dataFolder: File
    val description: PluginDescriptionFile
    val logger: Logger
    val isEnabled: Boolean
}

/** What plugin.yml says of a plug-in; Paper's plugin meta is the same object here. */
class PluginDescriptionFile(val name: String, val version: String, val authors: List<String>)

class PluginManager {
    private val listeners = mutableListOf<Listener>()

    /**
     * The plugin argument is ignored here, while Bukkit refuses a disabled plug-in.
     */
    fun registerEvents(listener: Listener, plugin: Plugin) {
        listeners += listener
    }

    /** Hands the event to every @EventHandler method that takes its type. */
    fun callEvent(event: PlayerEvent) {
        for (listener in listeners) {
            listener.javaClass.methods
                .filter { it.isAnnotationPresent(EventHandler::class.java) && it.parameterTypes.single().isInstance(event) }
                .forEach { it.invoke(listener, event) }
        }
    }
}
