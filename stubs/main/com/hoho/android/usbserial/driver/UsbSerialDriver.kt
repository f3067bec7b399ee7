/*
 * Stand-in for usb-serial-for-android (not served by the registries here): own code written from
 * this app's calls, only the members it uses.
 */
package com.hoho.android.usbserial.driver

/** A driver matched to one USB device, with its serial ports. */
interface UsbSerialDriver {
    val ports: List<UsbSerialPort>
}
