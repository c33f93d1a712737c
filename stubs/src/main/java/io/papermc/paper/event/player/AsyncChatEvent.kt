// Stand-in for the Paper server (Paper's chat event).
package io.papermc.paper.event.player

import net.kyori.adventure.text.Component
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerEvent

class AsyncChatEvent(player: Player, private val message: Component) : PlayerEvent(player) {
    fun message() = message
}
