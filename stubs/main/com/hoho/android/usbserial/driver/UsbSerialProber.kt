/*
 * Stand-in for usb-serial-for-android (not served by the registries here): own code written from
 * this app's calls, only the members it uses.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice

/** Picks a driver by vendor id; any other device with a CDC interface is CDC-ACM. */
class UsbSerialProber private constructor() {

    /** Null when no driver serves [device]. */
    fun probeDevice(device: UsbDevice): UsbSerialDriver? = when (device.vendorId) {
        0x0403 -> FtdiSerialDriver(device)
        0x10C4 -> Cp21xxSerialDriver(device)
        0x1A86 -> Ch34xSerialDriver(device)
        0x067B -> ProlificSerialDriver(device)
        else -> if ((0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_COMM })
            CdcAcmSerialDriver(device) else null
    }

    companion object {
        private val default = UsbSerialProber()

        fun getDefaultProber(): UsbSerialProber = default
    }
}
