package com.elrivo.acnc

/** Hex and ASCII conversions for the bytes sent to and received from a serial port. */
object HexCodec {
    /** "01 03 0a" gives 01 03 0A; whitespace may separate the pairs, anything else is rejected. */
    fun parseHex(text: String): ByteArray {
        val digits = text.filterNot { it.isWhitespace() }
        require(digits.isNotEmpty()) { "No hex bytes given." }
        require(digits.length % 2 == 0) { "Hex needs two digits per byte." }
        return ByteArray(digits.length / 2) { i ->
            val hi = HEX_DIGITS.indexOf(digits[2 * i].lowercaseChar())
            val lo = HEX_DIGITS.indexOf(digits[2 * i + 1].lowercaseChar())
            require(hi >= 0 && lo >= 0) { "Not a hex byte: ${digits.substring(2 * i, 2 * i + 2)}" }
            ((hi shl 4) or lo).toByte()
        }
    }

    /** Upper-case pairs separated by single spaces, e.g. "01 03 0A". */
    fun toHex(bytes: ByteArray): String = bytes.joinToString(" ") { String.format("%02X", it.toInt() and 0xFF) }

    fun encodeAscii(text: String): ByteArray {
        text.forEach { require(it.code < 0x80) { "Not an ASCII character: '$it'" } }
        return text.toByteArray(Charsets.US_ASCII)
    }

    private const val HEX_DIGITS = "0123456789abcdef"
}
