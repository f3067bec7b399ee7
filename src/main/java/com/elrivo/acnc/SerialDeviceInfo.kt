/*
 * Builds a JSON description of a USB device for display. It walks every interface and endpoint,
 * keeps the first bulk IN and first bulk OUT endpoint numbers, and gets a category from
 * UsbClassifier. It also adds the driver family, permission, connection state and last error.
 * String descriptors are read only when permission is held, and a SecurityException during the
 * read gives JSON null.
 */
package com.elrivo.acnc

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.Ch34xSerialDriver
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.ProlificSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver

import org.json.JSONArray
import org.json.JSONObject

/** Build the serial device data model (endpoints, drivers, permission, state, error). */
object SerialDeviceInfo {
    /**
     * No driver gives null, which toJson stores as JSON null; a driver type not listed here
     * reports its own class simple name.
     */
    fun driverFamily(driver: UsbSerialDriver?): String? = when (driver) {
        null -> null
        is ProlificSerialDriver -> "PL2303"
        is FtdiSerialDriver -> "FTDI"
        is Ch34xSerialDriver -> "CH340/CH341"
        is Cp21xxSerialDriver -> "CP210x"
        is CdcAcmSerialDriver -> "CDC_ACM"
        else -> driver.javaClass.simpleName
    }

    /**
     * Returns JSONObject.NULL rather than null, because org.json's put drops a key given null. The
     * getter runs only with permission, and a SecurityException while reading becomes null too.
     */
    private fun jsonString(hasPermission: Boolean, get: () -> String?): Any =
        try { if (hasPermission) (get() ?: JSONObject.NULL) else JSONObject.NULL }
        catch (_: SecurityException) { JSONObject.NULL }

    fun toJson(
        dev: UsbDevice,
        driver: UsbSerialDriver?,
        hasPermission: Boolean,
        state: SerialConnectionState,
        lastError: String?
    ): JSONObject {
        // -1 means no endpoint has been found yet; interfaceNumber is taken from the interface of
        // the first bulk IN endpoint only.
        val ifaces = JSONArray(); var inEp = -1; var outEp = -1; var interfaceNumber: Int? = null
        val allClasses = mutableListOf<Int>()
        for (i in 0 until dev.interfaceCount) {
            // Every interface class is collected, so the category sees all of them and not only
            // the device class.
            val iface: UsbInterface = dev.getInterface(i); allClasses += iface.interfaceClass
            val eps = JSONArray()
            for (e in 0 until iface.endpointCount) {
                val ep: UsbEndpoint = iface.getEndpoint(e)
                val dir = if (ep.direction == UsbConstants.USB_DIR_IN) "in" else "out"
                val type = when (ep.type) {
                    UsbConstants.USB_ENDPOINT_XFER_BULK -> "bulk"
                    UsbConstants.USB_ENDPOINT_XFER_INT -> "interrupt"
                    UsbConstants.USB_ENDPOINT_XFER_ISOC -> "isochronous"
                    else -> "control"
                }
                // Only the first bulk IN is kept: if interfaces 0 and 1 both have one, inEp and
                // interfaceNumber come from interface 0.
                if (type == "bulk" && dir == "in" && inEp < 0) { inEp = ep.endpointNumber; interfaceNumber = iface.id }
                // The OUT endpoint is picked on its own, so it may lie on a different interface
                // than interfaceNumber.
                if (type == "bulk" && dir == "out" && outEp < 0) { outEp = ep.endpointNumber }
                eps.put(JSONObject().put("address", ep.address).put("number", ep.endpointNumber)
                    .put("direction", dir).put("type", type).put("maxPacketSize", ep.maxPacketSize))
            }
            ifaces.put(JSONObject().put("number", iface.id).put("class", iface.interfaceClass)
                .put("className", UsbClassifier.className(iface.interfaceClass))
                .put("subclass", iface.interfaceSubclass)
                .put("protocol", iface.interfaceProtocol).put("endpoints", eps))
        }
        // Whether a driver matched is passed alongside the classes.
        val cat = UsbClassifier.category(dev.deviceClass, allClasses, driver != null).name
        val family = driverFamily(driver)
        // Missing values are stored as JSONObject.NULL so every key stays present; connected is
        // true only in the CONNECTED state, and driverPorts is 0 without a driver.
        return JSONObject()
            .put("id", dev.deviceId.toString()).put("deviceId", dev.deviceId).put("deviceName", dev.deviceName)
            .put("vendorId", dev.vendorId).put("productId", dev.productId)
            .put("vidHex", NativeLog.hex4(dev.vendorId)).put("pidHex", NativeLog.hex4(dev.productId))
            .put("deviceClass", dev.deviceClass).put("deviceClassName", UsbClassifier.className(dev.deviceClass))
            .put("deviceSubclass", dev.deviceSubclass).put("deviceProtocol", dev.deviceProtocol)
            .put("interfaceCount", dev.interfaceCount)
            .put("manufacturer", jsonString(hasPermission) { dev.manufacturerName })
            .put("product", jsonString(hasPermission) { dev.productName })
            .put("serialNumber", jsonString(hasPermission) { dev.serialNumber })
            .put("category", cat).put("serialDriverMatch", driver != null)
            .put("driverFamily", family ?: JSONObject.NULL)
            .put("driverPorts", driver?.ports?.size ?: 0)
            .put("permission", if (hasPermission) "GRANTED" else "NOT_GRANTED")
            .put("state", state.name)
            .put("connected", state == SerialConnectionState.CONNECTED)
            .put("lastError", lastError ?: JSONObject.NULL)
            .put("interfaces", ifaces)
            .put("interfaceNumber", interfaceNumber ?: JSONObject.NULL)
            .put("inEndpoint", if (inEp >= 0) inEp else JSONObject.NULL)
            .put("outEndpoint", if (outEp >= 0) outEp else JSONObject.NULL)
    }

}
