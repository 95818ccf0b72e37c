/*
 * Chooses whether an utterance waits behind current speech or replaces it.
 */
package com.jalridor.rcplus2corner.copilot

enum class CopilotQueueMode {
    ADD,
    FLUSH
}
