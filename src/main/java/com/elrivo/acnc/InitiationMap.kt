package com.elrivo.acnc

import org.json.JSONArray
import org.json.JSONObject

/**
 * An Initiation Map: what auto discovery learnt about how to talk to one controller through one
 * adapter, kept as JSON so it can be saved, loaded and checked against the attached device.
 */
object InitiationMap {

    fun build(
        name: String,
        platform: String,
        device: JSONObject,
        physicalInterface: String,
        rs485: JSONObject?,
        best: SerialDiscoveryResult,
        sampleDuration: Int,
        machineProfile: String?,
        controllerProfile: String,
        probes: List<ReadOnlyProbe>,
    ): JSONObject = JSONObject()
        .put("name", name)
        .put("platform", platform)
        .put("createdAt", NativeLog.isoNow())
        .put("device", device)
        .put("physicalInterface", physicalInterface)
        .put("rs485", rs485 ?: JSONObject.NULL)
        .put("serial", best.candidate.toJson()
            .put("confidence", best.confidence)
            .put("score", best.score ?: JSONObject.NULL))
        .put("sampleDurationMs", sampleDuration)
        .put("machineProfile", machineProfile ?: JSONObject.NULL)
        .put("controllerProfile", controllerProfile)
        .put("readProbes", JSONArray(probes.map { p ->
            JSONObject().put("name", p.name).put("kind", p.kind).put("hex", HexCodec.toHex(p.bytes))
                .put("reference", p.reference)
                .put("expectPrefixHex", p.expectPrefix?.let { HexCodec.toHex(it) } ?: JSONObject.NULL)
        }))

    /**
     * Readable reasons why [map] does not fit the device and profiles given; empty when it fits.
     * A null vid (device not attached) fails the vid, pid and driver; a null driver on an attached
     * device means it has none; a null profile is not checked.
     */
    fun mismatches(
        map: JSONObject,
        vid: String?,
        pid: String?,
        driver: String?,
        machineProfile: String?,
        controllerProfile: String?,
    ): List<String> {
        val dev = map.optJSONObject("device") ?: JSONObject()
        val issues = mutableListOf<String>()
        fun check(what: String, mapValue: String?, actual: String?) {
            if (vid == null) issues += "$what: the map expects ${mapValue ?: "none"}, but no device is attached."
            else if (!actual.equals(mapValue, ignoreCase = true)) issues += "$what: the map expects ${mapValue ?: "none"}, the device has ${actual ?: "none"}."
        }
        check("Vendor id", dev.optString("vid").ifEmpty { null }, vid)
        check("Product id", dev.optString("pid").ifEmpty { null }, pid)
        check("Driver", dev.optString("driver").ifEmpty { null }, driver)
        fun profile(what: String, key: String, given: String?) {
            val expected = if (map.isNull(key)) null else map.optString(key)
            if (given != null && given != expected) issues += "$what: the map is for ${expected ?: "none"}, not $given."
        }
        profile("Machine profile", "machineProfile", machineProfile)
        profile("Controller profile", "controllerProfile", controllerProfile)
        return issues
    }
}
