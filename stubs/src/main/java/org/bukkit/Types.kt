// Stand-in for the Paper server (Bukkit API): worlds, locations, keys and the sound registry.
package org.bukkit

import kotlin.math.sqrt

class World(val name: String)

class Location(val world: World?, val x: Double, val y: Double, val z: Double) {
    /**
     * Ignores the worlds, unlike Bukkit, which throws when a world is null or they differ.
     */
    fun distance(other: Location) =
        sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z))
}

data class NamespacedKey(val namespace: String, val key: String) {
    override fun toString() = "$namespace:$key"

    companion object {
        /** "namespace:key" or a bare key in the minecraft namespace; null when a character is not allowed. */
        @JvmStatic
        fun fromString(string: String): NamespacedKey? =
            Regex("(?:([a-z0-9._-]*):)?([a-z0-9/._-]+)").matchEntire(string)
                ?.let { NamespacedKey(it.groupValues[1].ifEmpty { "minecraft" }, it.groupValues[2]) }
    }
}

class Sound(val key: NamespacedKey)

class Registry<T>(private val entries: Map<NamespacedKey, T>) {
    fun get(key: NamespacedKey): T? = entries[key]

    companion object {
        /** A handful of vanilla sounds; any other key gives null. */
        @JvmField
        val SOUNDS = Registry(
            listOf("entity.player.levelup", "entity.experience_orb.pickup", "entity.villager.no",
                "ui.toast.challenge_complete")
                .map { NamespacedKey("minecraft", it) }.associateWith { Sound(it) }
        )
    }
}
