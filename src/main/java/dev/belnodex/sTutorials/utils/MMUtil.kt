/*
 * Turns an Adventure component into its plain text through the plain-text serializer.
 */
package dev.belnodex.sTutorials.utils

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

object MMUtil {

    /** The component's text without any formatting. */
    fun getTextFromComponent(component: Component): String =
        PlainTextComponentSerializer.plainText().serialize(component)
}
