package com.jalridor.rcplus2corner.camera

/**
 * SPLIT and MSX_OR_FUSION record both RGB and thermal in the default mission config.
 */
enum class CameraMode { RGB, THERMAL, SPLIT, MSX_OR_FUSION }
