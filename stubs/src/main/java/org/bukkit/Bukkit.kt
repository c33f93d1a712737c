// Stand-in for the Paper server (Bukkit API): only what the plug-in and bStats call.
package org.bukkit

import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitScheduler

object Bukkit {
    @JvmStatic
    lateinit var server: Server

    @JvmStatic fun getScheduler(): BukkitScheduler = server.scheduler
    @JvmStatic fun getPlayerExact(name: String): Player? = server.getPlayerExact(name)
    @JvmStatic fun getOnlinePlayers(): Collection<Player> = server.onlinePlayers
    @JvmStatic fun getName() = "Paper stand-in"
    @JvmStatic fun getVersion() = "1.21 (stand-in)"
    @JvmStatic fun getOnlineMode() = false
}
