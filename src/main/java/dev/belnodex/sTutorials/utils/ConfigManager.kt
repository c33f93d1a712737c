package dev.belnodex.sTutorials.utils

import dev.belnodex.sTutorials.Main
import dev.dejvokep.boostedyaml.YamlDocument
import java.io.File
import java.nio.file.Files

/**
 * The plugin's YAML files, registered by name. Each lives in the data folder at its path.
 */
object ConfigManager {

    /**
     * Keyed by the name given to createConfig; registering the same name again replaces the
     * earlier document.
     */
    val allConfigs = mutableMapOf<String, YamlDocument>()

    /**
     * folder is the sub-folder of the data folder that holds the file. A missing file is written from
     * the jar's copy of that path when there is one; the document then answers from the file alone, so
     * a key missing from it reads as missing.
     */
    fun createConfig(name: String, path: String, folder: String = "") {
        val main = Main.instance
        // Files.copy below fails when the target's parent directory does not exist yet.
        File(main.dataFolder, folder).mkdirs()
        val file = File(main.dataFolder, path)
        if (!file.exists()) {
            main.getResource(path)?.use { Files.copy(it, file.toPath()) }
        }
        allConfigs[name] = YamlDocument.create(file)
    }

    /**
     * Throws NoSuchElementException for a name never registered; check existsConfig first.
     */
    fun getConfig(name: String): YamlDocument = allConfigs.getValue(name)

    fun saveConfig(name: String) {
        getConfig(name).save()
    }

    fun reloadConfig(name: String) {
        getConfig(name).reload()
    }

    fun reloadAllConfigs() {
        allConfigs.values.forEach { it.reload() }
    }

    fun existsConfig(name: String): Boolean = allConfigs.containsKey(name)
}
