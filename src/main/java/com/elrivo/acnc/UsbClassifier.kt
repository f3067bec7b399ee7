/*
 * Turns a serial probe result and USB class codes into a UsbCategory, and class codes into
 * readable names for display.
 */
package com.elrivo.acnc

/** Pure mapping from USB class codes to categories and display names. */
object UsbClassifier {
  private const val CLASS_HUB = 0x09
  private const val CLASS_CDC = 0x02
  private const val CLASS_CDC_DATA = 0x0A
  private const val CLASS_VIDEO = 0x0E
  private const val CLASS_HID = 0x03
  private const val CLASS_STORAGE = 0x08
  private const val CLASS_VENDOR = 0xFF

  /**
   * A found serial driver beats any class code; otherwise device and interface classes are checked
   * together in the order video, HID, storage, so HID plus storage interfaces give USB_HID.
   */
  fun category(deviceClass: Int, interfaceClasses: List<Int>, hasSerialDriver: Boolean): UsbCategory {
    if (hasSerialDriver) return UsbCategory.USB_SERIAL
    val all = interfaceClasses + deviceClass
    return when {
      CLASS_VIDEO in all -> UsbCategory.USB_VIDEO
      CLASS_HID in all -> UsbCategory.USB_HID
      CLASS_STORAGE in all -> UsbCategory.USB_STORAGE
      else -> UsbCategory.OTHER_USB
    }
  }

  /**
   * Unlisted codes fall back to two hex digits, e.g. 18 gives "Class 0x12".
   */
  fun className(cls: Int): String = when (cls) {
    0x00 -> "Per-interface"
    0x01 -> "Audio"
    CLASS_CDC -> "Communications (CDC)"
    CLASS_HID -> "HID"
    0x06 -> "Still image"
    0x07 -> "Printer"
    CLASS_STORAGE -> "Mass storage"
    CLASS_HUB -> "Hub"
    CLASS_CDC_DATA -> "CDC data"
    CLASS_VIDEO -> "Video"
    0xE0 -> "Wireless"
    0xEF -> "Miscellaneous"
    CLASS_VENDOR -> "Vendor specific"
    else -> String.format("Class 0x%02X", cls)
  }
}
