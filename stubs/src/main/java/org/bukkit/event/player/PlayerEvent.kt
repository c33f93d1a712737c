// Stand-in for the Paper server (Bukkit player events).
package org.bukkit.event.player

import org.bukkit.entity.Player

open class PlayerEvent(val player: Player)

class PlayerJoinEvent(player: Player) : PlayerEvent(player)

class PlayerQuitEvent(player: Player) : PlayerEvent(player)

/**
 * Carries no from or to location, unlike Bukkit.
 */
class PlayerMoveEvent(player: Player) : PlayerEvent(player)

/** message is the whole line the player typed, with its slash. */
class PlayerCommandPreprocessEvent(player: Player, val message: String) : PlayerEvent(player)
