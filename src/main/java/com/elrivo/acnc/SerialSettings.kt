/*
 * Turns a JSON text into validated settings for a USB serial port. fromJson demands baudRate,
 * defaults the other keys, and throws IllegalArgumentException on any out-of-range or unknown
 * value; stop bits and parity are kept as UsbSerialPort constants, not raw numbers.
 */
package com.elrivo.acnc

import com.hoho.android.usbserial.driver.UsbSerialPort

import org.json.JSONObject

/**
 * flowControl is derived from rtsCts only when the class is built directly; fromJson passes it
 * explicitly, so XON_XOFF survives with rtsCts false.
 */
data class SerialSettings(
  val baudRate: Int,
  val dataBits: Int,
  val stopBits: Int,   // 1..3
  val parity: Int,
  val rtsCts: Boolean,
  val readTimeoutMs: Int,
  val writeTimeoutMs: Int,
  val label: String,
  val flowControl: String = if (rtsCts) "RTS_CTS" else "NONE",
) {
  companion object {
    fun fromJson(text: String): SerialSettings {
      val o = JSONObject(text)
      val baud = if (o.has("baudRate")) o.getInt("baudRate")
        else throw IllegalArgumentException("Baud rate is required — select it from the machine documentation.")
      require(baud in 50..4_000_000) { "Baud rate must be 50..4000000." }
      val data = o.optInt("dataBits", 8).also { require(it in 5..8) { "Data bits must be 5..8." } }
      // Only 1, 1.5 or 2 match the when below; any other number, such as 3, is rejected.
      val sb = o.optDouble("stopBits", 1.0)
      val stop = when (sb) {
        1.0 -> UsbSerialPort.STOPBITS_1
        1.5 -> UsbSerialPort.STOPBITS_1_5
        2.0 -> UsbSerialPort.STOPBITS_2
        else -> throw IllegalArgumentException("Stop bits must be 1, 1.5 or 2.")
      }
      val p = o.optString("parity", "NONE").uppercase()
      val parity = when (p) {
        "NONE" -> UsbSerialPort.PARITY_NONE
        "ODD" -> UsbSerialPort.PARITY_ODD
        "EVEN" -> UsbSerialPort.PARITY_EVEN
        "MARK" -> UsbSerialPort.PARITY_MARK
        "SPACE" -> UsbSerialPort.PARITY_SPACE
        else -> throw IllegalArgumentException("Parity must be NONE, ODD, EVEN, MARK or SPACE.")
      }
      val fc = o.optString("flowControl", "NONE").uppercase()
      require(fc == "NONE" || fc == "RTS_CTS" || fc == "XON_XOFF") { "Flow control must be NONE, RTS_CTS or XON_XOFF." }
      val rto = o.optInt("readTimeoutMs", 1000)
      val wto = o.optInt("writeTimeoutMs", 1000)
      require(rto in 0..60_000 && wto in 0..60_000) { "Timeouts must be 0..60000 ms." }
      // Label example: baud 9600, data 8, parity NONE, stop 1.0 and RTS_CTS give "9600 8N1
      // RTS/CTS"; stop 1.5 prints as 1.5 and the other stop values as whole numbers.
      return SerialSettings(
        baud, data, stop, parity, fc == "RTS_CTS", rto, wto,
        label = "$baud ${data}${p.first()}${if (sb == 1.5) "1.5" else sb.toInt()}${when (fc) { "RTS_CTS" -> " RTS/CTS"; "XON_XOFF" -> " XON/XOFF"; else -> "" }}",
        flowControl = fc,
      )
    }
  }
}
