/*
 * Stand-in for the system's part around a USB-serial adapter (not rebuilt, only played for the
 * tests): builds the adapter as a UsbDevice, plugs and unplugs it with the system's broadcasts,
 * answers permission requests as the system's dialog does, and breaks the link.
 */
package com.elrivo.acnc.standin

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf

object StandIn {
    private val controllers = ConcurrentHashMap<String, StandInController>()
    internal val permissionRequests = ConcurrentHashMap<String, PendingIntent>()

    fun controllerOf(device: UsbDevice): StandInController? = controllers[device.deviceName]

    /**
     * An adapter at /dev/bus/usb/001/[address]: with [serial], a CDC control interface and a CDC
     * data interface with bulk IN and OUT endpoints; without, a HID interface only.
     */
    fun device(address: Int = 2, vendorId: Int = 0x2341, productId: Int = 0x0043, serial: Boolean = true): UsbDevice {
        val interfaces = if (serial) arrayOf(
            UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)))
            },
            UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
                setEndpoints(arrayOf(
                    UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                ))
            },
        ) else arrayOf(
            UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)))
            },
        )
        val config = UsbConfiguration(1, "config", 0x80, 50).apply { setInterfaces(interfaces) }
        val name = String.format("/dev/bus/usb/001/%03d", address)
        val reader = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String): String = "SN$address"
        }
        return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", "Serial adapter", "1.0",
            arrayOf(config), null, false, false, false, false, false).build(reader)
    }

    /** Plugs [device] in with [controller] behind it; the system sends ATTACHED. */
    fun attach(context: Context, device: UsbDevice, controller: StandInController?, permitted: Boolean) {
        controller?.let { controllers[device.deviceName] = it }
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permitted)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Unplugs [device]: its link fails, it leaves the device list and the system sends DETACHED. */
    fun detach(context: Context, device: UsbDevice) {
        controllers[device.deviceName]?.unplug()
        shadowOf(usbManager(context)).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** The link breaks while the device stays listed, so the app's read loop fails. */
    fun breakLink(device: UsbDevice) {
        controllers[device.deviceName]?.unplug()
    }

    /** Answers the pending permission request for [device] as the person at the dialog would. */
    fun answerPermission(context: Context, device: UsbDevice, granted: Boolean) {
        val pi = permissionRequests.remove(device.deviceName) ?: throw AssertionError("No permission request for ${device.deviceName}")
        if (granted) shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true)
        pi.send(context, 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    fun hasPermissionRequest(device: UsbDevice): Boolean = permissionRequests.containsKey(device.deviceName)

    /** Forgets every device, controller and request (between tests). */
    fun reset() {
        controllers.values.forEach { it.unplug() }
        controllers.clear()
        permissionRequests.clear()
    }

    private fun usbManager(context: Context) = context.getSystemService(Context.USB_SERVICE) as UsbManager
}
