/*
 * Stand-in for usb-serial-for-android (not served by the registries here): the FTDI driver.
 * The chip's own register protocol is not rebuilt; its port speaks the same CDC-ACM code.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

class FtdiSerialDriver(device: UsbDevice) : CdcAcmSerialDriver(device)
