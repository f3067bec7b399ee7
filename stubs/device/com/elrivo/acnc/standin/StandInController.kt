/*
 * Stand-in for a machine controller behind a USB-serial adapter (a device: not rebuilt, only
 * played for the tests). It has its own line setting and Modbus RTU unit id. Only while the app's
 * line setting (from SET_LINE_CODING) equals its own does it talk: an ASCII status line every
 * 100 ms, and a computed reply to each Modbus RTU read (FC01-FC04) addressed to it.
 */
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package com.elrivo.acnc.standin

/** A line setting as CDC SET_LINE_CODING carries it: parity 0..4 = N O E M S, stop 0/1/2 = 1/1.5/2. */
data class LineCoding(val baud: Int, val dataBits: Int, val parity: Int, val stopFormat: Int) {
    companion object {
        /** e.g. of(19200, "8E1"). */
        fun of(baud: Int, format: String): LineCoding =
            LineCoding(baud, format[0].digitToInt(), "NOEMS".indexOf(format[1]), if (format[2] == '2') 2 else 0)
    }
}

class StandInController(
    val line: LineCoding = LineCoding.of(9600, "8N1"),
    val unitId: Int = 1,
) {
    /** The adapter's side of the link, as the app last set it. */
    @Volatile var appLine: LineCoding? = null
        private set
    @Volatile var dtr = false
        private set
    @Volatile var rts = false
        private set
    /** Every byte the app wrote to the link. */
    val received = mutableListOf<Byte>()

    private val out = ArrayList<Byte>()
    private val pending = ArrayList<Byte>()
    private var unplugged = false
    private var statusCount = 0
    private var nextStatusAt = 0L

    private val talking: Boolean get() = appLine == line && !unplugged

    @Synchronized fun setLineCoding(coding: LineCoding) {
        appLine = coding
        // Reconfiguring the UART drops what it held.
        out.clear(); pending.clear()
        nextStatusAt = now() + STATUS_PERIOD_MS
        (this as java.lang.Object).notifyAll()
    }

    @Synchronized fun setControlLines(dtr: Boolean, rts: Boolean) {
        this.dtr = dtr; this.rts = rts
    }

    /** The link fails for good: every transfer from now on fails at once. */
    @Synchronized fun unplug() {
        unplugged = true
        (this as java.lang.Object).notifyAll()
    }

    val isUnplugged: Boolean @Synchronized get() = unplugged

    /** Bytes from the app (bulk OUT). */
    @Synchronized fun receive(bytes: ByteArray) {
        received += bytes.toList()
        if (!talking) return
        pending += bytes.toList()
        while (pending.size >= 8) {
            val frame = pending.subList(0, 8).toByteArray()
            val reply = modbusReply(frame)
            if (reply == null) { pending.removeAt(0); continue }
            pending.subList(0, 8).clear()
            out += reply.toList()
        }
        (this as java.lang.Object).notifyAll()
    }

    /**
     * Bytes for the app (bulk IN): up to [length] into [buffer], waiting up to [timeoutMs]
     * (0 = no limit) while [open]. -1 on a timeout, a closed connection or an unplugged device.
     */
    @Synchronized fun send(buffer: ByteArray, length: Int, timeoutMs: Int, open: () -> Boolean): Int {
        // One more ms, as now() truncates: a timeout never ends before timeoutMs have passed.
        val deadline = now() + timeoutMs + 1
        while (true) {
            if (unplugged || !open()) return -1
            if (talking && now() >= nextStatusAt) {
                out += "ST ${++statusCount} DTR=${if (dtr) 1 else 0} RTS=${if (rts) 1 else 0}\r\n".toByteArray().toList()
                nextStatusAt = maxOf(nextStatusAt + STATUS_PERIOD_MS, now())
            }
            if (out.isNotEmpty()) {
                val n = minOf(length, out.size)
                for (i in 0 until n) buffer[i] = out[i]
                out.subList(0, n).clear()
                return n
            }
            val left = if (timeoutMs > 0) deadline - now() else Long.MAX_VALUE
            if (left <= 0) return -1
            val untilStatus = if (talking) nextStatusAt - now() else Long.MAX_VALUE
            (this as java.lang.Object).wait(minOf(left, untilStatus, 50L).coerceAtLeast(1L))
        }
    }

    /** The reply to a Modbus RTU read for this unit; registers read address+i, bits (address+i) odd. */
    private fun modbusReply(f: ByteArray): ByteArray? {
        val unit = f[0].toInt() and 0xFF
        val fc = f[1].toInt() and 0xFF
        if (unit != unitId || fc !in 1..4 || crc(f, 6) != u16le(f, 6)) return null
        val address = u16be(f, 2)
        val count = u16be(f, 4)
        val data = if (fc <= 2) {
            if (count !in 1..2000) return null
            ByteArray((count + 7) / 8).also { d ->
                for (i in 0 until count) if ((address + i) % 2 == 1) d[i / 8] = (d[i / 8].toInt() or (1 shl (i % 8))).toByte()
            }
        } else {
            if (count !in 1..125) return null
            ByteArray(count * 2) { j -> (((address + j / 2) and 0xFFFF) shr (if (j % 2 == 0) 8 else 0)).toByte() }
        }
        val body = byteArrayOf(unit.toByte(), fc.toByte(), data.size.toByte()) + data
        val c = crc(body, body.size)
        return body + byteArrayOf(c.toByte(), (c shr 8).toByte())
    }

    companion object {
        const val STATUS_PERIOD_MS = 100L

        private fun now(): Long = System.nanoTime() / 1_000_000
        private fun u16be(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
        private fun u16le(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

        /** CRC-16 as Modbus RTU uses it (init 0xFFFF, reflected polynomial 0xA001). */
        fun crc(b: ByteArray, length: Int): Int {
            var c = 0xFFFF
            for (i in 0 until length) {
                c = c xor (b[i].toInt() and 0xFF)
                for (k in 0 until 8) c = if (c and 1 != 0) (c ushr 1) xor 0xA001 else c ushr 1
            }
            return c
        }

        /** A Modbus RTU request frame with its CRC, e.g. request(1, 3, 0, 2) for FC03 of two registers. */
        fun request(unit: Int, fc: Int, address: Int, countOrValue: Int): ByteArray {
            val body = byteArrayOf(unit.toByte(), fc.toByte(), (address shr 8).toByte(), address.toByte(),
                (countOrValue shr 8).toByte(), countOrValue.toByte())
            val c = crc(body, 6)
            return body + byteArrayOf(c.toByte(), (c shr 8).toByte())
        }
    }
}
