package com.elrivo.acnc

/**
 * The USB / serial connection state shown to the user:
 * DISCOVERED, PERMISSION_REQUIRED, READY, CONNECTING, CONNECTED,
 * DISCONNECTED, UNSUPPORTED and ERROR.
 */
enum class SerialConnectionState {
    DISCOVERED, PERMISSION_REQUIRED, READY, CONNECTING, CONNECTED, DISCONNECTED, UNSUPPORTED, ERROR;

    companion object {
        /**
         * Resolve the state from observable conditions. Order matters: CONNECTED >
         * CONNECTING > UNSUPPORTED (no driver) > PERMISSION_REQUIRED >
         * ERROR > DISCONNECTED (was connected, now not) > READY.
         */
        fun resolve(
            hasSerialDriver: Boolean,
            hasPermission: Boolean,
            connecting: Boolean,
            connected: Boolean,
            lastError: String?,
            wasConnected: Boolean
        ): SerialConnectionState = when {
            // Branch order sets priority. An active connection hides lastError, and an error shows
            // only once a driver and permission are present.
            connected -> CONNECTED
            connecting -> CONNECTING
            !hasSerialDriver -> UNSUPPORTED
            !hasPermission -> PERMISSION_REQUIRED
            lastError != null -> ERROR
            // DISCONNECTED appears only when no error is pending; otherwise ERROR wins.
            wasConnected -> DISCONNECTED
            else -> READY
        }
    }
}
