/*
 * Stand-in for usb-serial-for-android (not served by the registries here): the Silicon Labs CP210x driver.
 * The chip's own register protocol is not rebuilt; its port speaks the same CDC-ACM code.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

class Cp21xxSerialDriver(device: UsbDevice) : CdcAcmSerialDriver(device)
