// Stand-in for the Paper server (Bukkit event API).
package org.bukkit.event

interface Listener

/**
 * No priority or ignoreCancelled here, unlike Bukkit's annotation.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class EventHandler
