/*
 * Categories that UsbClassifier assigns to an attached USB device.
 */
package com.elrivo.acnc

enum class UsbCategory { USB_SERIAL, USB_VIDEO, USB_HID, USB_STORAGE, OTHER_USB }
