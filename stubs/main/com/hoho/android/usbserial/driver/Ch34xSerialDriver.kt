/*
 * Stand-in for usb-serial-for-android (not served by the registries here): the WCH CH340/CH341 driver.
 * The chip's own register protocol is not rebuilt; its port speaks the same CDC-ACM code.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

class Ch34xSerialDriver(device: UsbDevice) : CdcAcmSerialDriver(device)
