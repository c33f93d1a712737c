// Stand-in for Brigadier, the command library the Paper server ships: word arguments.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.context.CommandContext

class StringArgumentType private constructor() {
    companion object {
        @JvmStatic
        fun word() = StringArgumentType()

        @JvmStatic
        fun getString(context: CommandContext<*>, name: String) = context.arguments.getValue(name)
    }
}
