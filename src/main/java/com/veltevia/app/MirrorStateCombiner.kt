/*
 * Packs five mirror-state values into an Array<Any?> in a fixed order, and later unpacks them by
 * index, with casts, into MainActivity.UiSnap together with the relay fields.
 */
package com.veltevia.app

/** Packs the core mirror state into an untyped array. */
internal fun combineMirrorState(
    running: Boolean,
    carSessionId: String?,
    pin: String?,
    viewerConnected: Boolean,
    captureActive: Boolean,
): Array<Any?> = arrayOf<Any?>(
    running,
    carSessionId,
    pin,
    viewerConnected,
    captureActive,
)

/**
 * Relies on the exact order from combineMirrorState: a shorter array throws an index error and a
 * wrong type at any position throws ClassCastException.
 */
internal fun buildUiSnap(
    core: Array<Any?>,
    relayStatus: String,
    relayOnline: Boolean,
): MainActivity.UiSnap = MainActivity.UiSnap(
    running = core[0] as Boolean,
    carSessionId = core[1] as String?,
    pin = core[2] as String?,
    viewerConnected = core[3] as Boolean,
    captureActive = core[4] as Boolean,
    relayStatus = relayStatus,
    relayOnline = relayOnline,
)
