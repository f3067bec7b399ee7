/*
 * Guards outgoing serial traffic with a read-only policy built on CRC-16/Modbus frame
 * classification. Mode, read method and documented request frames are replaced together under the
 * instance lock by update, enterDiscovery or restore. checkTx and checkControlLines read them
 * without the lock and throw SerialException coded BLOCKED when they refuse. Take a snapshot
 * before enterDiscovery to restore the policy afterwards.
 */
package com.elrivo.acnc

import org.json.JSONObject

/**
 * Read-only safety policy. Pure CRC-16/Modbus and frame-classification
 * helpers plus a small mutable [ReadOnlyPolicy].
 */
class ReadOnlyPolicy(private val log: NativeLog? = null) {

    /** Immutable copy of the policy, restorable with [restore]. */
    data class Snapshot(val mode: String, val readMethod: String, val documented: Set<String>)

    enum class Kind { MODBUS_READ, MODBUS_WRITE, MODBUS_OTHER, UNVERIFIED }

    /**
     * Volatile so the unsynchronized checks see the values last set by the synchronized writers.
     */
    @Volatile private var mode: String = "NORMAL"
    @Volatile private var readMethod: String = "PASSIVE"
    @Volatile private var documented: Set<String> = emptySet()

    val readOnly: Boolean get() = mode == "READ_ONLY"
    fun getMode(): String = mode
    fun getReadMethod(): String = readMethod

    @Synchronized
    fun update(json: String) {
        val p = JSONObject(json)
        val newMode = p.optString("mode", "NORMAL")
        // Validation runs before any field is assigned, so an unknown mode or read method leaves
        // the current policy untouched.
        require(newMode in MODES) { "Unknown policy mode $newMode" }
        val newMethod = p.optString("readMethod", "PASSIVE")
        require(newMethod in READ_METHODS) { "Unknown read method $newMethod" }
        val docs = mutableSetOf<String>()
        p.optJSONArray("documentedReads")?.let { arr ->
            for (i in 0 until arr.length()) {
                val raw = HexCodec.parseHex(arr.getJSONObject(i).optString("hex"))
                // Only write frames are dropped; frames with other function codes or a bad CRC are
                // kept as HexCodec.toHex text, the form checkTx looks up.
                if (classify(raw) != Kind.MODBUS_WRITE) docs.add(HexCodec.toHex(raw))
            }
        }
        mode = newMode; readMethod = newMethod; documented = docs
        log?.add("POLICY_UPDATE", mapOf("mode" to mode, "readMethod" to readMethod, "documentedReads" to docs.size))
    }

    @Synchronized fun snapshot(): Snapshot = Snapshot(mode, readMethod, documented)

    @Synchronized
    fun enterDiscovery(active: Boolean, probes: List<ByteArray> = emptyList()) {
        // Discovery always forces READ_ONLY; active picks ACTIVE_READ_ONLY, otherwise PASSIVE, in
        // which checkTx refuses every frame.
        mode = "READ_ONLY"; readMethod = if (active) "ACTIVE_READ_ONLY" else "PASSIVE"
        val docs = probes.filter { classify(it) != Kind.MODBUS_WRITE }
        documented = docs.map { HexCodec.toHex(it) }.toSet()
        log?.add("POLICY_DISCOVERY", mapOf("readMethod" to readMethod, "probes" to documented.size))
    }

    @Synchronized
    fun restore(s: Snapshot) {
        mode = s.mode; readMethod = s.readMethod; documented = s.documented
        log?.add("POLICY_RESTORED", mapOf("mode" to mode, "readMethod" to readMethod))
    }

    /** Rejects frames that the read-only policy does not allow. */
    fun checkTx(bytes: ByteArray) {
        if (!readOnly) return
        val why: String? = when {
            // Checked first, so even a valid 8-byte function 0x03 read is refused.
            readMethod == "PASSIVE" -> "READ_ONLY_PASSIVE — passive read sends nothing"
            classify(bytes) == Kind.MODBUS_READ -> null
            classify(bytes) == Kind.MODBUS_WRITE -> "READ_ONLY_MODE — Modbus write function codes are rejected"
            // Reached only by MODBUS_OTHER or UNVERIFIED frames, which pass only if their exact
            // hex was documented.
            documented.contains(HexCodec.toHex(bytes)) -> null
            else -> "READ_ONLY_MODE — not a verified read request"
        }
        if (why != null) {
            log?.add("WRITE_BLOCKED", mapOf("mode" to mode, "readMethod" to readMethod, "bytes" to bytes.size, "reason" to why))
            throw SerialException(BLOCKED, "BLOCKED — $why")
        }
        log?.add("READ_REQUEST_ALLOWED", mapOf("mode" to mode, "bytes" to bytes.size))
    }

    /** In read-only mode only the RS485 direction line may change, and only for active reads. */
    fun checkControlLines(purpose: String) {
        if (!readOnly) return
        // The RS485 direction line is the only exception, and only while active read-only is in
        // force; passive mode refuses it too.
        if (purpose == "RS485_DIRECTION" && readMethod == "ACTIVE_READ_ONLY") return
        log?.add("WRITE_BLOCKED", mapOf("mode" to mode, "operation" to "CONTROL_LINE_CHANGE", "purpose" to purpose))
        throw SerialException(BLOCKED, "BLOCKED — READ_ONLY_MODE — control lines are not changed in read-only mode")
    }

    companion object {
        const val BLOCKED = "BLOCKED_BY_POLICY"
        val MODES = setOf("READ_ONLY", "NORMAL", "EXPERT", "DANGEROUS")
        val READ_METHODS = setOf("PASSIVE", "ACTIVE_READ_ONLY")
        private val READ_FCS = setOf(0x01, 0x02, 0x03, 0x04)
        /**
         * Read/write multiple registers (0x17) counts as a write.
         */
        private val WRITE_FCS = setOf(0x05, 0x06, 0x0F, 0x10, 0x16, 0x17)

        /**
         * Standard CRC-16/Modbus over the first length bytes: start at 0xFFFF, xor in each byte,
         * then shift right eight times, xoring 0xA001 whenever the dropped bit was 1.
         */
        fun crc16(bytes: ByteArray, length: Int = bytes.size): Int {
            var crc = 0xFFFF
            for (i in 0 until length) {
                crc = crc xor (bytes[i].toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
            }
            return crc
        }

        fun crcValid(f: ByteArray): Boolean {
            // Fewer than four bytes cannot hold address, function code and CRC; this check also
            // keeps f[1] in range for classify.
            if (f.size < 4) return false
            val c = crc16(f, f.size - 2)
            // The CRC travels low byte first: the second-to-last byte must match bits 0-7 and the
            // last byte bits 8-15.
            return (f[f.size - 2].toInt() and 0xFF) == (c and 0xFF) &&
                (f[f.size - 1].toInt() and 0xFF) == (c ushr 8)
        }

        fun classify(f: ByteArray): Kind {
            if (!crcValid(f)) return Kind.UNVERIFIED
            val fc = f[1].toInt() and 0xFF
            return when {
                // Size 8 fits address, function code, two-byte start, two-byte count and CRC; a
                // read function code at any other length becomes MODBUS_OTHER.
                READ_FCS.contains(fc) && f.size == 8 -> Kind.MODBUS_READ
                WRITE_FCS.contains(fc) -> Kind.MODBUS_WRITE
                else -> Kind.MODBUS_OTHER
            }
        }
    }
}
