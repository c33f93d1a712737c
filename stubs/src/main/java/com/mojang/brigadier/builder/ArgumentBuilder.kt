// Stand-in for Brigadier, the command library the Paper server ships: the command tree a plug-in builds.
package com.mojang.brigadier.builder

import com.mojang.brigadier.context.CommandContext

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>>(val name: String) {
    val children = mutableListOf<ArgumentBuilder<S, *>>()
    var command: ((CommandContext<S>) -> Int)? = null
        private set

    @Suppress("UNCHECKED_CAST")
    fun then(argument: ArgumentBuilder<S, *>): T = apply { children += argument } as T

    @Suppress("UNCHECKED_CAST")
    fun executes(command: (CommandContext<S>) -> Int): T = apply { this.command = command } as T
}

/** Matches its name typed exactly; build() hands the tree on as it is. */
class LiteralArgumentBuilder<S>(literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>(literal) {
    fun build() = this
}

/** Takes any one word, kept under its name. */
class RequiredArgumentBuilder<S>(name: String) : ArgumentBuilder<S, RequiredArgumentBuilder<S>>(name)
