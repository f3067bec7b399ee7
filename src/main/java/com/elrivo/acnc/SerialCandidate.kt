/*
 * Holds one serial line setup as plain values and turns it into a short label, a JSON object, or
 * SerialSettings built by parsing a JSON string assembled from the same fields.
 */
package com.elrivo.acnc

import org.json.JSONObject

/**
 * A serial line configuration candidate: baud rate, data bits, parity,
 * stop bits and flow control.
 */
data class SerialCandidate(
    val baudRate: Int,
    val dataBits: Int,
    val parity: String,
    val stopBits: Int,
    val flowControl: String
) {
    /**
     * Parity adds only its first character, so 9600, 8 data bits, parity "NONE" and 1 stop bit
     * gives "9600 8N1"; unknown flow values add nothing.
     */
    val label: String get() {
        val p = parity.first()
        val f = when (flowControl) { "RTS_CTS" -> " RTS/CTS"; "XON_XOFF" -> " XON/XOFF"; else -> "" }
        return "$baudRate $dataBits$p$stopBits$f"
    }

    fun toSettings(readTimeoutMs: Int = 1000, writeTimeoutMs: Int = 1000): SerialSettings =
        SerialSettings.fromJson(JSONObject().put("baudRate", baudRate).put("dataBits", dataBits)
            .put("stopBits", stopBits).put("parity", parity).put("flowControl", flowControl)
            .put("readTimeoutMs", readTimeoutMs).put("writeTimeoutMs", writeTimeoutMs).toString())

    fun toJson(): JSONObject = JSONObject().put("baudRate", baudRate).put("dataBits", dataBits)
        .put("parity", parity).put("stopBits", stopBits).put("flowControl", flowControl).put("label", label)

    /**
     * Returns a new candidate, so the receiver keeps its old flow control.
     */
    fun withFlow(flow: String): SerialCandidate = copy(flowControl = flow)
}
