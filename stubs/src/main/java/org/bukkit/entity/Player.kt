// Stand-in for the Paper server (Bukkit API): a player typed in on the console. What the server sends
// the player, its boss bar and its sounds print behind the player's name.
package org.bukkit.entity

import net.kyori.adventure.bossbar.BossBar
import net.kyori.adventure.text.Component
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.Sound
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.plain
import java.util.UUID

interface Entity

class Player internal constructor(override val name: String, private val server: Server) :
    CommandSender, Entity, BossBar.Listener {
    /**
     * Random per Player object in this stub, whereas Paper keeps a player's UUID across joins.
     */
    val uniqueId: UUID = UUID.randomUUID()
    internal var playedBefore = false
    var location = Location(World("world"), 0.0, 64.0, 0.0)
        internal set
    val world: World get() = location.world!!

    fun hasPlayedBefore() = playedBefore

    override fun hasPermission(name: String) = server.permits(this, name)

    override fun sendMessage(message: Component) = say(plain(message))

    /**
     * This stub only prints the sound and ignores the entity, whereas Paper plays it at the
     * entity's position.
     */
    fun playSound(entity: Entity, sound: Sound, volume: Float, pitch: Float) =
        say("sound ${sound.key} (volume $volume, pitch $pitch)")

    override fun showBossBar(bar: BossBar) {
        bar.addListener(this)
        say("boss bar shown: ${plain(bar.name())} (progress ${bar.progress()})")
    }

    override fun hideBossBar(bar: BossBar) {
        bar.removeListener(this)
        say("boss bar hidden")
    }

    override fun bossBarNameChanged(bar: BossBar, oldName: Component, newName: Component) =
        say("boss bar title: ${plain(newName)}")

    override fun bossBarProgressChanged(bar: BossBar, oldProgress: Float, newProgress: Float) =
        say("boss bar progress: $newProgress")

    private fun say(text: String) = println("[$name] $text")
}
