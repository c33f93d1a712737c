// Stand-in for Brigadier, the command library the Paper server ships: what a command runs with.
package com.mojang.brigadier.context

class CommandContext<S>(val source: S, val arguments: Map<String, String>)
