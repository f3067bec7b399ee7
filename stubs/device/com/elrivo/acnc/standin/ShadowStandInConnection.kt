/*
 * Stand-in for the device's end of a USB link (not rebuilt, only played for the tests): a
 * Robolectric shadow of UsbDeviceConnection that speaks CDC-ACM to the StandInController of the
 * device it was opened for. SET_LINE_CODING and SET_CONTROL_LINE_STATE are decoded; bulk OUT goes
 * to the controller, bulk IN returns what the controller sends.
 */
package com.elrivo.acnc.standin

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class ShadowStandInConnection {
    @RealObject
    private lateinit var real: UsbDeviceConnection

    @Volatile private var closed = false

    private val controller: StandInController?
        get() = StandIn.controllerOf(ReflectionHelpers.getField<UsbDevice>(real, "mDevice"))

    private fun usable(): StandInController? = controller?.takeIf { !closed && !it.isUnplugged }

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = usable() != null

    @Implementation
    fun releaseInterface(intf: UsbInterface): Boolean = !closed

    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        val c = usable() ?: return -1
        if (requestType != 0x21) return -1
        return when (request) {
            0x20 -> {
                if (buffer == null || length < 7) return -1
                val baud = (0 until 4).sumOf { (buffer[it].toInt() and 0xFF) shl (8 * it) }
                c.setLineCoding(LineCoding(baud, buffer[6].toInt(), buffer[5].toInt(), buffer[4].toInt()))
                length
            }
            0x22 -> { c.setControlLines(value and 1 != 0, value and 2 != 0); 0 }
            else -> -1
        }
    }

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val c = usable() ?: return -1
        if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) return -1
        if (endpoint.direction == UsbConstants.USB_DIR_IN) return c.send(buffer, length, timeout) { !closed }
        c.receive(buffer.copyOf(length))
        return length
    }

    @Implementation
    fun close() {
        closed = true
    }
}
