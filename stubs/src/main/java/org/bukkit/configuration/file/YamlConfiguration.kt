// Stand-in for the Paper server (Bukkit configuration API): top-level keys only, as bStats uses them.
package org.bukkit.configuration.file

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import java.io.File

class YamlConfigurationOptions {
    internal var header: String? = null
    internal var copyDefaults = false

    fun header(header: String?) = apply { this.header = header }
    fun copyDefaults(copyDefaults: Boolean) = apply { this.copyDefaults = copyDefaults }
}

class YamlConfiguration {
    private val values = LinkedHashMap<String, Any?>()
    private val defaults = LinkedHashMap<String, Any?>()
    private val options = YamlConfigurationOptions()

    fun options() = options
    fun isSet(path: String) = path in values
    fun addDefault(path: String, value: Any?) {
        defaults[path] = value
    }
    fun getString(path: String) = get(path)?.toString()
    fun getBoolean(path: String, def: Boolean) = get(path) as? Boolean ?: def
    /**
     * A path is looked up as one top-level key, dots included, unlike Bukkit, where a.b names key
     * b inside section a.
     */
    private fun get(path: String) = values[path] ?: defaults[path]

    fun save(file: File) {
        if (options.copyDefaults) defaults.forEach { (key, value) -> values.putIfAbsent(key, value) }
        file.parentFile.mkdirs()
        val header = options.header?.lines()?.joinToString("") { "# $it\n" } ?: ""
        file.writeText(header + Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(values))
    }

    companion object {
        @JvmStatic
        fun loadConfiguration(file: File) = YamlConfiguration().apply {
            if (file.exists()) file.reader().use { Yaml().load<Map<String, Any?>>(it) }?.let { values.putAll(it) }
        }
    }
}
