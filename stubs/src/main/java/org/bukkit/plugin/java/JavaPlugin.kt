// Stand-in for the Paper server (Bukkit plug-in API): the base class that a plug-in's main class extends.
package org.bukkit.plugin.java

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventManager
import org.bukkit.Server
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile
import java.io.File
import java.io.InputStream
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

abstract class JavaPlugin : Plugin {
    override lateinit var dataFolder: File
    override lateinit var description: PluginDescriptionFile
    override lateinit var logger: Logger
    lateinit var server: Server
    override var isEnabled = false
        internal set
    val lifecycleManager = LifecycleEventManager()
    val pluginMeta get() = description

    open fun onEnable() {}
    open fun onDisable() {}

    fun getResource(filename: String): InputStream? = javaClass.classLoader.getResourceAsStream(filename)

    internal fun init(server: Server, description: PluginDescriptionFile, dataFolder: File) {
        this.server = server
        this.description = description
        this.dataFolder = dataFolder
        // The plug-in's log lines print behind its name, as on the server's console.
        logger = Logger.getLogger(description.name).apply {
            useParentHandlers = false
            addHandler(object : Handler() {
                // Prints the raw message with parameters unfilled and no stack trace, unlike the
                // server console.
                override fun publish(record: LogRecord) = println("[${record.level}] [${record.loggerName}] ${record.message}")
                override fun flush() {}
                override fun close() {}
            })
        }
    }
}
