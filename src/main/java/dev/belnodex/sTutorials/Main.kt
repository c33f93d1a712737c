/*
 * Bootstraps the plugin: onEnable stores the instance, registers the language files in the lang
 * folder, loads the core configs and the selected language through ConfigManager, then registers
 * both command trees through Paper's COMMANDS lifecycle event, plus the listener and bStats
 * metrics. The command objects read Main.instance in their initializers, so it is assigned before
 * anything else. When updateChecker.consoleMessage is true, a version comparison runs on an async
 * task and only logs its result.
 */
package dev.belnodex.sTutorials

import dev.belnodex.sTutorials.commands.MainCommand
import dev.belnodex.sTutorials.commands.TutorialCommand
import dev.belnodex.sTutorials.listeners.TutorialListener
import dev.belnodex.sTutorials.utils.ConfigManager
import dev.belnodex.sTutorials.utils.UpdateChecker
import org.bstats.bukkit.Metrics
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bukkit.plugin.java.JavaPlugin
import java.nio.file.Files

class Main : JavaPlugin() {

    /**
     * Shared parser; the command objects render prefix plus message strings with it, so
     * MiniMessage tags in config and lang files become formatted text.
     */
    val miniMessage: MiniMessage = MiniMessage.miniMessage()

    companion object {
        const val DEFAULT_PREFIX = "<#27D699><b>S-Tutorials</b> <dark_gray>⚡ <gray>"
        // Assigned once in onEnable; reading it earlier throws
        // UninitializedPropertyAccessException, and the private setter keeps other classes from
        // replacing it.
        lateinit var instance: Main
            private set
    }

    override fun onEnable() {
        logger.info("Plugin is being enabled...")
        instance = this

        loadLangFiles()
        loadConfigFiles()

        // Loaded config count
        logger.info("Loaded " + ConfigManager.allConfigs.size + " configs!")

        // Command Registration
        lifecycleManager.registerEventHandler(LifecycleEvents.COMMANDS) { commands ->
            commands.registrar().register(MainCommand.get().build(), listOf("s-tutorials"))
            commands.registrar().register(TutorialCommand.get().build(), listOf("tuto"))
        }

        // Events
        server.pluginManager.registerEvents(TutorialListener(), instance)

        // bStats Metrics
        Metrics(this, 26922)

        // Version Checker
        if (ConfigManager.getConfig("config").getBoolean("updateChecker.consoleMessage")) {
            // The comparison and its logging run off the main server thread, so the release lookup
            // cannot hold up server startup.
            server.scheduler.runTaskAsynchronously(instance, Runnable {
                if (!isLatestVersion()) {
                    logger.warning("You are not using the latest version of S-Tutorials! Please update to the latest version.")
                    logger.warning("Latest version: " + UpdateChecker.getLatestModrinthRelease("s-tutorials"))
                    logger.warning("Your version: " + pluginMeta.version)
                } else {
                    logger.info("You are using the latest version of S-Tutorials!")
                }
            })
        }

        // Done
        logger.info("Plugin has been enabled!")
    }

    override fun onDisable() {
        logger.info("Plugin has been disabled!")
    }

    fun loadConfigFiles() {
        // Core config files
        ConfigManager.createConfig("config", "config.yml")
        ConfigManager.createConfig("tutorials", "tutorials.yml")
        ConfigManager.createConfig("data", "data.yml")
        // Load language files
        loadLangFiles()

        var langFile = ConfigManager
            .getConfig("config")
            .getString("langFile", null)

        // A missing langFile key is written back as english and saved, so later reads see the same
        // value, including the command getters that default to english.
        if(langFile == null) {
            // Set default language file if not set
            logger.warning("No language file specified in config.yml! Defaulting to english.yml.")
            langFile = "english"
            ConfigManager.getConfig("config").set("langFile", langFile)
            ConfigManager.saveConfig("config")
        }

        // Registered under the bare name, e.g. langFile german is stored as config german from
        // lang/german.yml, which is the key the commands look up.
        ConfigManager.createConfig(langFile, "lang/$langFile.yml", "lang")
        logger.info("Using language file: $langFile.yml")
    }

    fun loadLangFiles() {
        val langDirectory = dataFolder.toPath().resolve("lang")
        // Created up front because Files.list below throws if the directory does not exist.
        if (!Files.exists(langDirectory)) {
            Files.createDirectories(langDirectory)
        }

        val defaultLangFiles = listOf("english.yml", "german.yml")
        defaultLangFiles.forEach { fileName ->
            val langConfig = fileName.removeSuffix(".yml")
            ConfigManager.createConfig(langConfig, "lang/$fileName", "lang")
        }

        // Register any further language files found in the lang folder; the listing is closed
        // after the scan.
        Files.list(langDirectory).use { files -> files
            .filter { it.toString().endsWith(".yml") }
            .forEach { langFile ->
                val langConfig = langFile.fileName.toString().removeSuffix(".yml")
                // Names already registered, such as english and german from the loop above, are
                // skipped so each file is registered once per scan.
                if (!ConfigManager.existsConfig(langConfig)) {
                    ConfigManager.createConfig(langConfig, "lang/${langFile.fileName}", "lang")
                }
            }
        }
    }

    fun isLatestVersion(): Boolean {
        val currentVersion = pluginMeta.version
        val latestVersion = UpdateChecker.getLatestModrinthRelease("s-tutorials")
        // A null result counts as not latest, so the warning branch runs; otherwise the versions
        // must match as exact strings, e.g. 1.2.0 and v1.2.0 count as different.
        if(latestVersion == null) return false

        return latestVersion == currentVersion
    }
}
