/*
 * Stand-in for usb-serial-for-android (not served by the registries here): own code written from
 * this app's calls, only the members it uses.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException
import java.util.EnumSet

/** One serial port of a USB-serial adapter. A failed USB transfer is an [IOException]. */
interface UsbSerialPort {
    enum class FlowControl { NONE, RTS_CTS, XON_XOFF, XON_XOFF_INLINE }

    val isOpen: Boolean
    val cts: Boolean
    val dsr: Boolean
    val cd: Boolean
    val ri: Boolean
    var dtr: Boolean
    var rts: Boolean
    val supportedFlowControl: EnumSet<FlowControl>
    var flowControl: FlowControl

    fun open(connection: UsbDeviceConnection)
    fun close()
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun write(src: ByteArray, timeout: Int)

    /** Reads into [dest], waiting up to [timeout] ms; 0 when nothing arrived in time. */
    fun read(dest: ByteArray, timeout: Int): Int

    companion object {
        const val STOPBITS_1 = 1
        const val STOPBITS_2 = 2
        const val STOPBITS_1_5 = 3
        const val PARITY_NONE = 0
        const val PARITY_ODD = 1
        const val PARITY_EVEN = 2
        const val PARITY_MARK = 3
        const val PARITY_SPACE = 4
    }
}
