/*
 * Four coarse states a corner can show in the UI.
 */
package com.jalridor.rcplus2corner.ui

enum class CornerUiStatus { OPEN, ACTIVE, CAPTURED, ERROR }
