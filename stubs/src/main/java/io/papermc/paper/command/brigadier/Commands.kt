// Stand-in for the Paper server (Paper's Brigadier command API).
package io.papermc.paper.command.brigadier

import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import org.bukkit.command.CommandSender

class CommandSourceStack(val sender: CommandSender)

class Commands {
    /** The registered command trees under their lower-cased labels and aliases. */
    internal val roots = mutableMapOf<String, LiteralArgumentBuilder<CommandSourceStack>>()

    /**
     * Registers no namespaced plugin:label form, unlike Paper, and returns nothing where Paper
     * returns the registered labels.
     */
    fun register(node: LiteralArgumentBuilder<CommandSourceStack>, aliases: Collection<String>) {
        (aliases + node.name).forEach { roots[it.lowercase()] = node }
    }

    companion object {
        @JvmStatic
        fun literal(literal: String) = LiteralArgumentBuilder<CommandSourceStack>(literal)

        @JvmStatic
        fun argument(name: String, argumentType: StringArgumentType) = RequiredArgumentBuilder<CommandSourceStack>(name)
    }
}
