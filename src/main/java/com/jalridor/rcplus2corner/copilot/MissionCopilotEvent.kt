/*
 * Copilot events carry a key and priority; Speak builds its key from the message's class name and
 * text.
 */
package com.jalridor.rcplus2corner.copilot

sealed class MissionCopilotEvent(
    val key: String,
    val priority: CopilotPriority
) {
    data class Speak(val message: CopilotMessage) : MissionCopilotEvent(
        key = message::class.java.name + ":" + message.text,
        priority = message.priority
    )

}
