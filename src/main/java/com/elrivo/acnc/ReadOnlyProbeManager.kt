package com.elrivo.acnc

import org.json.JSONArray
import org.json.JSONObject

/**
 * Safe handling of READ-ONLY probes. Parses probes from configuration, rejects
 * Modbus write function codes, requires a documentation reference for non-Modbus
 * requests, supports an expected prefix, detects candidate responses, and deduplicates.
 */
object ReadOnlyProbeManager {

    /** Parse & validate the probes JSON array. Modbus writes are rejected. */
    fun parse(arr: JSONArray?): List<ReadOnlyProbe> {
        // A null array yields no probes rather than an error, so a missing probes key is allowed.
        if (arr == null) return emptyList()
        val out = mutableListOf<ReadOnlyProbe>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val bytes = HexCodec.parseHex(o.getString("hex"))
            val klass = ReadOnlyPolicy.classify(bytes)
            // Any single write probe throws, so the whole list is rejected, not just that entry.
            if (klass == ReadOnlyPolicy.Kind.MODBUS_WRITE) {
                throw IllegalArgumentException("Probe '${o.optString("name")}' is a Modbus write — rejected.")
            }
            // non-Modbus probes must state their documentation reference
            val kind = o.optString("kind", "DOCUMENTED").uppercase()
            // The declared kind is case-insensitive and defaults to DOCUMENTED; only a declared
            // MODBUS probe must classify as an FC01–FC04 read.
            if (kind == "MODBUS" &&
                klass != ReadOnlyPolicy.Kind.MODBUS_READ) {
                throw IllegalArgumentException("Probe '${o.optString("name")}' is not a valid Modbus FC01–FC04 request.")
            }
            val ref = o.optString("reference", "")
            // A reference is required unless the kind is declared MODBUS, even when the bytes
            // themselves classify as a Modbus read.
            if (kind != "MODBUS" && ref.isBlank()) {
                throw IllegalArgumentException("Probe '${o.optString("name")}' has no documentation reference.")
            }
            val expect = o.optString("expectPrefixHex", "")
            // The stored kind comes from classification, not the declared kind. The default name
            // is 1-based (PROBE_1), and a blank expectPrefixHex means no prefix.
            out.add(ReadOnlyProbe(o.optString("name", "PROBE_${i + 1}"), if (klass == ReadOnlyPolicy.Kind.MODBUS_READ) "MODBUS" else "DOCUMENTED",
                bytes, ref, if (expect.isBlank()) null else HexCodec.parseHex(expect), o.optString("group", "user")))
        }
        // safe deduplication — never by user-visible name, always by normalized bytes
        val seen = HashSet<String>(); val dedup = mutableListOf<ReadOnlyProbe>()
        // The first probe with given bytes wins; later ones with the same bytes are dropped even
        // if name, reference or prefix differ.
        for (p in out) if (seen.add(HexCodec.toHex(p.bytes))) dedup.add(p)
        return dedup
    }

    /** Evaluate a probe's response into an outcome (read path). */
    fun evaluate(p: ReadOnlyProbe, response: ByteArray, latencyMs: Long?): ProbeOutcome {
        // The snippet holds at most the first 64 bytes of the response.
        val snippet = HexCodec.toHex(response.copyOf(minOf(response.size, 64)))
        if (response.isEmpty()) return ProbeOutcome(p.name, true, "NO_RESPONSE")

        if (p.kind == "MODBUS") {
            // Byte 0 of the request is the slave address and byte 1 is the function code.
            val fc = p.bytes[1].toInt() and 0xFF
            // scan for a valid Modbus reply: either FC or FC|0x80 (exception)
            var i = 0
            var matched = false; var type = "UNRECOGNIZED_RESPONSE"
            // Every offset is tried, so leading noise or an echoed request is skipped; 5 bytes is
            // the shortest frame.
            while (i + 5 <= response.size) {
                if (response[i] == p.bytes[0]) {
                    val rfc = response[i + 1].toInt() and 0xFF
                    val len = when (rfc) {
                        // For example, FC03 with byte count 4 gives a 9-byte frame: addr, fc,
                        // count, 4 data bytes, 2 CRC bytes.
                        fc -> 5 + (response[i + 2].toInt() and 0xFF)       // addr,fc,len,data[len],crc2
                        (fc or 0x80) -> 5                                   // addr,fc,exc,crc2
                        else -> 0
                    }
                    if (len > 0 && i + len <= response.size) {
                        val frame = response.copyOfRange(i, i + len)
                        // The CRC check filters out accidental address/FC matches; on failure the
                        // scan moves on one byte.
                        if (ReadOnlyPolicy.crcValid(frame)) {
                            matched = true
                            // In an exception reply the third byte is the exception code.
                            type = if (rfc == fc) "MODBUS_RESPONSE" else "MODBUS_EXCEPTION_${response[i + 2].toInt() and 0xFF}"
                            break
                        }
                    }
                }
                i++
            }
            return ProbeOutcome(p.name, true, type, response.size, snippet, latencyMs, matched)
        }

        // documented probe: optional expected prefix
        val exp = p.expectPrefix
        // With no prefix, any non-empty reply is reported as RESPONSE, but matched stays false.
        if (exp == null || exp.isEmpty()) {
            return ProbeOutcome(p.name, true, "RESPONSE", response.size, snippet, latencyMs, false)
        }
        // The prefix is compared at offset 0 only, with no scanning as in the Modbus path.
        val match = response.size >= exp.size && exp.indices.all { response[it] == exp[it] }
        return ProbeOutcome(p.name, true,
            if (match) "DOCUMENTED_RESPONSE" else "UNRECOGNIZED_RESPONSE",
            response.size, snippet, latencyMs, match)
    }
}
