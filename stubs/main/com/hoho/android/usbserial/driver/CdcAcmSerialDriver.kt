/*
 * Stand-in for usb-serial-for-android (not served by the registries here): own code written from
 * this app's calls. It does the real work of USB CDC-ACM over UsbDeviceConnection: claims the
 * interfaces, moves data over the bulk IN/OUT endpoints and sets the line with SET_LINE_CODING
 * and SET_CONTROL_LINE_STATE.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException
import java.util.EnumSet

/** CDC-ACM driver: one port on the device's CDC data interface. The vendor drivers extend it. */
open class CdcAcmSerialDriver(val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(CdcAcmPort(device))

    class CdcAcmPort(private val device: UsbDevice) : UsbSerialPort {
        private var connection: UsbDeviceConnection? = null
        private var control: UsbInterface? = null
        private var data: UsbInterface? = null
        private var inEp: UsbEndpoint? = null
        private var outEp: UsbEndpoint? = null
        private var lineState = 0

        override val isOpen: Boolean get() = connection != null
        override val cts: Boolean get() = unreadable("CTS")
        override val dsr: Boolean get() = unreadable("DSR")
        override val cd: Boolean get() = unreadable("CD")
        override val ri: Boolean get() = unreadable("RI")
        override var dtr: Boolean
            get() = lineState and DTR != 0
            set(value) = setLineState(if (value) lineState or DTR else lineState and DTR.inv())
        override var rts: Boolean
            get() = lineState and RTS != 0
            set(value) = setLineState(if (value) lineState or RTS else lineState and RTS.inv())
        override val supportedFlowControl: EnumSet<UsbSerialPort.FlowControl> = EnumSet.of(UsbSerialPort.FlowControl.NONE)
        override var flowControl: UsbSerialPort.FlowControl = UsbSerialPort.FlowControl.NONE
            set(value) {
                if (value != UsbSerialPort.FlowControl.NONE) throw UnsupportedOperationException("Flow control $value is not supported.")
                field = value
            }

        override fun open(connection: UsbDeviceConnection) {
            if (this.connection != null) throw IOException("Port already open.")
            val ifaces = (0 until device.interfaceCount).map { device.getInterface(it) }
            val dataIface = ifaces.firstOrNull { bulk(it, UsbConstants.USB_DIR_IN) != null && bulk(it, UsbConstants.USB_DIR_OUT) != null }
                ?: throw IOException("No interface with bulk IN and OUT endpoints.")
            val controlIface = ifaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM } ?: dataIface
            for (iface in setOf(controlIface, dataIface)) {
                if (!connection.claimInterface(iface, true)) throw IOException("Could not claim interface ${iface.id}.")
            }
            this.connection = connection
            control = controlIface; data = dataIface
            inEp = bulk(dataIface, UsbConstants.USB_DIR_IN); outEp = bulk(dataIface, UsbConstants.USB_DIR_OUT)
            lineState = 0
        }

        override fun close() {
            // Closing a port that is not open returns quietly in this stub, while the library's
            // close throws an IOException for a port that is already closed.
            val c = connection ?: return
            connection = null
            // Only the claimed interfaces are released here and the UsbDeviceConnection stays
            // open, whereas the library's close also closes that connection.
            setOfNotNull(control, data).forEach { c.releaseInterface(it) }
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            require(baudRate > 0) { "Invalid baud rate $baudRate." }
            require(dataBits in 5..8) { "Invalid data bits $dataBits." }
            require(parity in UsbSerialPort.PARITY_NONE..UsbSerialPort.PARITY_SPACE) { "Invalid parity $parity." }
            val charFormat = when (stopBits) {
                UsbSerialPort.STOPBITS_1 -> 0
                UsbSerialPort.STOPBITS_1_5 -> 1
                UsbSerialPort.STOPBITS_2 -> 2
                else -> throw IllegalArgumentException("Invalid stop bits $stopBits.")
            }
            val coding = byteArrayOf(
                baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
                charFormat.toByte(), parity.toByte(), dataBits.toByte(),
            )
            controlOut(SET_LINE_CODING, 0, coding)
        }

        override fun write(src: ByteArray, timeout: Int) {
            val c = openConnection()
            var offset = 0
            while (offset < src.size) {
                val chunk = src.copyOfRange(offset, src.size)
                val n = c.bulkTransfer(outEp, chunk, chunk.size, timeout)
                if (n <= 0) throw IOException("USB write failed after $offset of ${src.size} bytes.")
                offset += n
            }
        }

        override fun read(dest: ByteArray, timeout: Int): Int {
            val c = openConnection()
            val t0 = System.nanoTime()
            val n = c.bulkTransfer(inEp, dest, dest.size, timeout)
            if (n >= 0) return n
            // -1 after the whole timeout is "nothing arrived"; earlier it is a failed transfer.
            if ((System.nanoTime() - t0) / 1_000_000 < timeout) throw IOException("USB read failed.")
            return 0
        }

        private fun setLineState(state: Int) {
            controlOut(SET_CONTROL_LINE_STATE, state, null)
            lineState = state
        }

        private fun controlOut(request: Int, value: Int, payload: ByteArray?) {
            val n = openConnection().controlTransfer(REQUEST_TYPE, request, value, control!!.id, payload, payload?.size ?: 0, TIMEOUT)
            if (n < 0) throw IOException("USB control request 0x${Integer.toHexString(request)} failed.")
        }

        private fun openConnection(): UsbDeviceConnection = connection ?: throw IOException("Port not open.")

        private fun unreadable(line: String): Nothing = throw UnsupportedOperationException("$line is not readable on this port.")

        private fun bulk(iface: UsbInterface, direction: Int): UsbEndpoint? = (0 until iface.endpointCount)
            .map { iface.getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction }
    }

    private companion object {
        const val REQUEST_TYPE = 0x21 // class request, host to device, to an interface
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
        const val DTR = 0x01
        const val RTS = 0x02
        const val TIMEOUT = 5000
    }
}
