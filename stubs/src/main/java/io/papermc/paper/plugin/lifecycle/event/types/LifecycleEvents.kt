// Stand-in for the Paper server (Paper's lifecycle events): only the command registration event.
package io.papermc.paper.plugin.lifecycle.event.types

import io.papermc.paper.command.brigadier.Commands

class LifecycleEventType

object LifecycleEvents {
    @JvmField
    val COMMANDS = LifecycleEventType()
}

class ReloadableRegistrarEvent(private val registrar: Commands) {
    fun registrar() = registrar
}

class LifecycleEventManager {
    internal val handlers = mutableListOf<(ReloadableRegistrarEvent) -> Unit>()

    fun registerEventHandler(type: LifecycleEventType, handler: (ReloadableRegistrarEvent) -> Unit) {
        // The event type is ignored: every handler gets the command event, unlike Paper, which
        // keeps handlers per type.
        handlers += handler
    }
}
