/*
 * Exposes USB, serial, discovery, initiation-map, log and file-saving operations to JavaScript in
 * a web view, answering with JSON strings. Most methods run inside guard, where expected failures
 * return early through fail and thrown errors become failure objects. Device ids arrive as strings
 * and are resolved through the USB manager. describe and state merge probe and permission data
 * with the serial manager's per-device flags. The permission, serial and discovery managers are
 * fetched through lambdas on every call. A manual connect is refused while discovery runs, and
 * granted permissions and new connections are also emitted as native events.
 */
package com.elrivo.acnc

import android.hardware.usb.UsbDevice
import android.os.Build
import android.util.Base64
import android.webkit.JavascriptInterface

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge exposed to the web view. Every call returns a JSON string; most calls
 * are wrapped so failures come back as { ok: false, code, message } and
 * unexpected errors are logged as BRIDGE_ERROR.
 */
class AcncJavascriptBridge(
    private val usb: UsbDeviceManager,
    private val permissions: () -> UsbPermissionManager,
    private val serial: () -> SerialManager,
    private val saver: DownloadSaver,
    private val log: NativeLog,
    private val events: NativeEvents,
    private val appVersion: String,
    private val discovery: () -> SerialDiscoveryManager,
    private val maps: InitiationMapStore
) {
    /**
     * Unlike the other calls this returns a bare Boolean, not a JSON string.
     */
    @JavascriptInterface
    fun isAvailable(): Boolean = true

    @JavascriptInterface
    fun getPlatform(): String = ok()
        .put("platform", "android").put("app", "ACNC").put("appVersion", appVersion)
        .put("androidVersion", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
        .put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL).toString()

    /**
     * Not wrapped in guard, so an exception from the USB or serial manager escapes this method
     * instead of becoming a failure object.
     */
    @JavascriptInterface
    fun getUsbHostStatus(): String {
        // The list is read once, so attachedDevices and serialDevices both count from the same
        // snapshot.
        val devices = usb.devices()
        return ok().put("usbHostFeature", usb.usbHostFeature)
            .put("usbManagerAvailable", usb.usbManager != null)
            .put("attachedDevices", devices.size)
            .put("serialDevices", devices.count { usb.probe(it) != null })
            .put("connectedDevices", JSONArray(serial().connectedIds().toList()))
            .toString()
    }

    @JavascriptInterface
    fun listUsbDevices(): String = guard {
        val arr = JSONArray(); usb.devices().forEach { arr.put(describe(it)) }
        ok().put("devices", arr)
    }

    @JavascriptInterface
    fun listSerialDevices(): String = guard {
        // Only devices the probe recognises are listed; probe runs twice for each one, once here
        // and again inside describe.
        val arr = JSONArray(); usb.devices().filter { usb.probe(it) != null }
            .forEach { arr.put(describe(it)) }
        ok().put("devices", arr)
    }

    @JavascriptInterface
    fun getDeviceInfo(deviceId: String): String = guard {
        // return@guard hands the failure object back to guard, which stringifies it exactly like a
        // success.
        val dev = usb.find(deviceId) ?: return@guard fail("NO_DEVICE", "USB device $deviceId is not attached.")
        ok().put("device", describe(dev))
    }

    @JavascriptInterface
    fun requestUsbPermission(deviceId: String): String = guard {
        val dev = usb.find(deviceId) ?: return@guard fail("NO_DEVICE", "USB device $deviceId is not attached.")
        val result = permissions().request(dev)
        // Only the exact string "GRANTED" fires the event; any other result is reported solely in
        // the reply.
        if (result == "GRANTED") {
            events.emit(NativeEvents.Callback.PERMISSION_GRANTED,
                JSONObject().put("deviceId", deviceId).put("device", describe(dev)))
        }
        ok().put("result", result)
    }

    @JavascriptInterface
    fun connectSerial(deviceId: String, configJson: String): String = guard {
        val dev = usb.find(deviceId) ?: return@guard fail("NO_DEVICE", "USB device $deviceId is not attached.")
        // Refuse a manual claim while Auto Discovery probes the port.
        if (discovery().isRunning) {
            return@guard fail("DISCOVERY_RUNNING", "Auto discovery is using the port — stop it first.")
        }
        // Settings are parsed before the device is touched, so malformed config yields
        // INVALID_CONFIG without opening the port.
        val settings = try { SerialSettings.fromJson(configJson) }
            catch (e: Exception) { return@guard fail("INVALID_CONFIG", e.message ?: "Invalid serial settings.") }
        // A connection failure returns before the event below, so SERIAL_CONNECTED is emitted only
        // after connect returned normally.
        try { serial().connect(dev, usb.probe(dev), settings) }
        catch (e: SerialException) { return@guard fail(e.code, e.message ?: e.code) }
        // Described after connecting so the reported state and lastError reflect the new
        // connection.
        val desc = describe(dev)
        events.emit(NativeEvents.Callback.SERIAL_CONNECTED,
            JSONObject().put("deviceId", deviceId).put("device", desc).put("config", settings.label))
        ok().put("device", desc)
    }

    @JavascriptInterface
    fun disconnectSerial(deviceId: String): String = guard {
        // No attachment check is made; the reply is ok unless disconnect throws.
        serial().disconnect(deviceId)
        ok()
    }

    @JavascriptInterface
    fun sendAscii(deviceId: String, text: String): String = guard {
        // Only IllegalArgumentException maps to INVALID_INPUT; any other exception falls through
        // to guard.
        val bytes = try { HexCodec.encodeAscii(text) }
            catch (e: IllegalArgumentException) { return@guard fail("INVALID_INPUT", e.message ?: "Invalid ASCII.") }
        ok().put("written", serial().write(deviceId, bytes))
    }

    @JavascriptInterface
    fun sendHex(deviceId: String, hexData: String): String = guard {
        val bytes = try { HexCodec.parseHex(hexData) }
            catch (e: IllegalArgumentException) { return@guard fail("INVALID_INPUT", e.message ?: "Invalid hex.") }
        ok().put("written", serial().write(deviceId, bytes))
    }

    @JavascriptInterface
    fun setSerialConfig(deviceId: String, configJson: String): String = guard {
        // No local catch here, so a parse error surfaces through guard as BRIDGE_ERROR rather than
        // INVALID_CONFIG as in connectSerial.
        serial().setSettings(deviceId, SerialSettings.fromJson(configJson))
        ok()
    }

    @JavascriptInterface
    fun getConnectionStatus(deviceId: String): String = guard {
        val dev = usb.find(deviceId)
        // Works for detached devices too: attached is false and the state, permission and driver
        // keys are omitted.
        val obj = ok().put("deviceId", deviceId).put("attached", dev != null)
        if (dev != null) {
            obj.put("state", state(dev).name).put("permission", usb.hasPermission(dev))
                .put("driver", SerialDeviceInfo.driverFamily(usb.probe(dev)) ?: JSONObject.NULL)
        }
        // Serial status entries are merged last, so a key they share with the fields above
        // overwrites it; null becomes JSONObject.NULL because put with plain null removes the key.
        serial().status(deviceId).forEach { (k, v) -> obj.put(k, v ?: JSONObject.NULL) }
        obj
    }

    // ── control-line inspection + policy ─────────────────────────────────
    @JavascriptInterface
    fun getControlLines(deviceId: String): String = guard {
        val sig = JSONObject()
        // Nulls are kept as JSONObject.NULL so every signal name stays present in the reply.
        serial().controlLines(deviceId).forEach { (k, v) -> sig.put(k, v ?: JSONObject.NULL) }
        ok().put("signals", sig)
    }

    @JavascriptInterface
    fun setControlLines(deviceId: String, json: String): String = guard {
        // Malformed JSON, or a present key whose value is not a boolean, throws and comes back as
        // BRIDGE_ERROR.
        val o = JSONObject(json)
        // A missing key passes null rather than false; purpose defaults to "USER".
        serial().setControlLines(
            deviceId,
            if (o.has("dataTerminalReady")) o.getBoolean("dataTerminalReady") else null,
            if (o.has("requestToSend")) o.getBoolean("requestToSend") else null,
            o.optString("purpose", "USER")
        )
        ok()
    }

    @JavascriptInterface
    fun setReadOnlyPolicy(json: String): String = guard {
        val p = serial().policy
        // The policy is changed in place, and the reply echoes mode and readMethod as read after
        // the update.
        p.update(json)
        ok().put("mode", p.getMode()).put("readMethod", p.getReadMethod())
    }

    @JavascriptInterface
    fun getReadOnlyPolicy(): String = guard {
        val p = serial().policy
        ok().put("mode", p.getMode()).put("readMethod", p.getReadMethod())
    }

    // ── Auto Discovery ───────────────────────────────────────────────────
    @JavascriptInterface
    fun startCommunicationDiscovery(configJson: String): String = guard {
        ok().put("status", discovery().start(configJson))
    }

    @JavascriptInterface
    fun stopCommunicationDiscovery(): String = guard {
        ok().put("status", discovery().stop())
    }

    @JavascriptInterface
    fun getCommunicationDiscoveryStatus(): String = guard {
        ok().put("status", discovery().status())
    }

    @JavascriptInterface
    fun getCommunicationDiscoveryResults(): String = guard {
        ok().put("session", discovery().session())
    }

    // ── Initiation Map store ─────────────────────────────────────────────
    @JavascriptInterface
    fun saveInitiationMap(name: String): String = guard {
        // Only the map kept from the latest discovery run can be saved; with none, NO_MAP is
        // returned.
        val map = discovery().lastMap
            ?: return@guard fail("NO_MAP", "No Initiation Map — run auto discovery first.")
        // The toString round trip stores a freshly parsed JSONObject, separate from the discovery
        // manager's copy.
        ok().put("id", maps.save(name, JSONObject(map.toString())))
    }

    @JavascriptInterface
    fun saveInitiationMapJson(name: String, json: String): String = guard {
        ok().put("id", maps.save(name, JSONObject(json)))
    }

    @JavascriptInterface
    fun loadInitiationMap(id: String): String = guard {
        ok().put("map", maps.load(id))
    }

    @JavascriptInterface
    fun listInitiationMaps(): String = guard {
        ok().put("maps", JSONArray(maps.list()))
    }

    @JavascriptInterface
    fun validateInitiationMap(
        id: String,
        deviceId: String,
        machineProfile: String,
        controllerProfile: String
    ): String = guard {
        val map = maps.load(id)
        val dev = usb.find(deviceId)
        // Without an attached device, vendor, product and driver are all passed as null; empty
        // profile strings are also turned into null before comparison.
        val issues = InitiationMap.mismatches(
            map,
            dev?.let { NativeLog.hex4(it.vendorId) },
            dev?.let { NativeLog.hex4(it.productId) },
            dev?.let { SerialDeviceInfo.driverFamily(usb.probe(it)) },
            machineProfile.ifEmpty { null },
            controllerProfile.ifEmpty { null }
        )
        // valid is true exactly when mismatches returned an empty list.
        ok().put("valid", issues.isEmpty()).put("issues", JSONArray(issues))
    }

    @JavascriptInterface
    fun getNativeLogs(): String = ok().put("entries", log.toJson()).toString()

    @JavascriptInterface
    fun saveFile(name: String, mime: String, base64: String): String = guard {
        // Invalid base64 makes decode throw IllegalArgumentException, which guard reports as
        // BRIDGE_ERROR.
        val bytes = Base64.decode(base64, Base64.NO_WRAP)
        ok().put("path", saver.save(name, mime, bytes))
    }

    fun state(dev: UsbDevice): SerialConnectionState {
        // The numeric USB device id as a string is the key the serial manager uses, matching the
        // ids passed in from JavaScript.
        val id = dev.deviceId.toString()
        val s = serial()
        return SerialConnectionState.resolve(
            usb.probe(dev) != null, usb.hasPermission(dev),
            s.isConnecting(id), s.isConnected(id),
            s.lastError(id), s.wasConnected(id)
        )
    }

    /**
     * Each call runs probe, hasPermission and state, which queries the serial manager again for
     * lastError and its flags.
     */
    fun describe(dev: UsbDevice): JSONObject = SerialDeviceInfo.toJson(
        dev, usb.probe(dev), usb.hasPermission(dev), state(dev), serial().lastError(dev.deviceId.toString())
    )

    // ── result plumbing ──────────────────────────────────────────────────
    private fun guard(block: () -> JSONObject): String = try {
        // Both success and early-return failure objects pass through here; only thrown exceptions
        // reach the catches.
        block().toString()
    } catch (e: SerialException) {
        // SerialException keeps its own code and is not logged, unlike the generic case below.
        fail(e.code, e.message ?: e.code).toString()
    } catch (e: Exception) {
        // When the message is null the exception's simple class name is used, both in the log and
        // in the reply.
        log.add("BRIDGE_ERROR", mapOf("message" to (e.message ?: e.javaClass.simpleName)))
        fail("BRIDGE_ERROR", e.message ?: e.javaClass.simpleName).toString()
    }

    /**
     * Each call builds a new object, so callers can add fields freely.
     */
    private fun ok(): JSONObject = JSONObject().put("ok", true)
    private fun fail(code: String, message: String): JSONObject =
        JSONObject().put("ok", false).put("code", code).put("message", message)
}
