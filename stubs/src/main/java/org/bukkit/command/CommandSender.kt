// Stand-in for the Paper server (Bukkit API): who types a command; messages arrive as an Adventure Audience.
package org.bukkit.command

import net.kyori.adventure.audience.Audience

interface CommandSender : Audience {
    val name: String
    fun hasPermission(name: String): Boolean
}
