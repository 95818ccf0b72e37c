/*
 * Ranks copilot messages; CRITICAL makes speech interrupt what is playing by default.
 */
package com.jalridor.rcplus2corner.copilot

enum class CopilotPriority {
    NORMAL,
    IMPORTANT,
    CRITICAL
}
