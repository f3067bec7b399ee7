package com.elrivo.acnc

import android.util.Base64
import com.elrivo.acnc.standin.LineCoding
import com.elrivo.acnc.standin.StandIn
import com.elrivo.acnc.standin.StandInController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SerialTest : AppTest() {
    /**
     * Page events carry bytes as unwrapped Base64 in data. ISO-8859-1 maps each byte to one char,
     * so the controller's ASCII status lines compare as text.
     */
    private fun text(e: JSONObject) = String(Base64.decode(e.getString("data"), Base64.NO_WRAP), Charsets.ISO_8859_1)
    /**
     * The same bytes as a hex string, for comparing binary Modbus replies.
     */
    private fun hex(e: JSONObject) = HexCodec.toHex(Base64.decode(e.getString("data"), Base64.NO_WRAP))

    @Test
    fun connectReceivesStatusLinesAndCountsThem() {
        startWithDevice()
        connect()
        assertEquals("9600 8N1", awaitEvent("onSerialConnected").getString("config"))
        // Waits for a chunk ending in CRLF, since the controller's lines read like ST 1 DTR=0
        // RTS=0 followed by CRLF.
        assertTrue(text(awaitEvent("onSerialData") { text(it).endsWith("\r\n") }).startsWith("ST "))
        val status = call { bridge.getConnectionStatus(id) }
        assertEquals("CONNECTED", status.getString("state"))
        assertEquals("9600 8N1", status.getString("config"))
        assertTrue(status.getLong("rxBytes") > 0)
        assertTrue(status.getBoolean("rxActive"))
    }

    @Test
    fun sendHexGetsTheComputedModbusReplyAndSendAsciiIsWritten() {
        startWithDevice()
        connect()
        // An FC03 read of two registers from 0x10 for unit 1 is six bytes plus two CRC bytes,
        // hence written = 8.
        val request = StandInController.request(1, 3, 0x10, 2)
        assertEquals(8, call { bridge.sendHex(id, HexCodec.toHex(request)) }.getInt("written"))
        // registers 0x10 and 0x11 read their own address
        val expected = HexCodec.toHex(withCrc(byteArrayOf(1, 3, 4, 0, 0x10, 0, 0x11)))
        // Waits for an event whose bytes equal the whole reply: unit 1, FC 3, byte count 4, the
        // two register values, then the reply's CRC.
        awaitEvent("onSerialData") { hex(it) == expected }
        assertEquals(4, call { bridge.sendAscii(id, "G0\r\n") }.getInt("written"))
        // The first 8 received bytes are the Modbus request, so what follows them is the ASCII
        // command.
        assertEquals("G0\r\n", String(standIn.received.drop(8).toByteArray()))
        // txBytes counts both writes: 8 + 4 = 12.
        assertEquals(12, call { bridge.getConnectionStatus(id) }.getLong("txBytes"))
    }

    @Test
    fun setSerialConfigToAnotherSettingSilencesTheController() {
        startWithDevice()
        connect()
        // Waiting for traffic first shows the controller was talking before the switch.
        awaitEvent("onSerialData")
        assertTrue(call { bridge.setSerialConfig(id, """{"baudRate":19200,"parity":"EVEN"}""") }.getBoolean("ok"))
        // EVEN parity with the default 8 data bits and 1 stop bit gives LineCoding(19200, 8, 2,
        // 0). That no longer equals the controller's 9600 8N1, so it stops talking.
        assertEquals(LineCoding.of(19200, "8E1"), standIn.appLine)
        assertEquals("19200 8E1", call { bridge.getConnectionStatus(id) }.getString("config"))
        // The first sleep lets anything read before the switch reach the page. In the next 400 ms
        // a talking controller would send about four status lines, so an unchanged count shows
        // silence.
        Thread.sleep(150)
        val before = events("onSerialData").size
        Thread.sleep(400)
        assertEquals(before, events("onSerialData").size)
    }

    @Test
    fun controlLinesAreReadAndMovedAtTheDevice() {
        startWithDevice()
        connect()
        assertTrue(call { bridge.setControlLines(id, """{"dataTerminalReady":true,"requestToSend":true}""") }.getBoolean("ok"))
        assertTrue(standIn.dtr && standIn.rts)
        // Only RTS is named here, and the assertions show DTR keeps its earlier value.
        call { bridge.setControlLines(id, """{"requestToSend":false}""") }
        assertTrue(standIn.dtr)
        assertFalse(standIn.rts)
        val signals = call { bridge.getControlLines(id) }.getJSONObject("signals")
        assertTrue(signals.getBoolean("dtr"))
        assertFalse(signals.getBoolean("rts"))
        // cts is reported as null rather than false.
        assertTrue(signals.isNull("cts"))
    }

    @Test
    fun disconnectAndClosingTheActivityEndConnections() {
        startWithDevice()
        connect()
        assertTrue(call { bridge.disconnectSerial(id) }.getBoolean("ok"))
        assertTrue(awaitEvent("onSerialDisconnected").getBoolean("expected"))
        assertEquals("DISCONNECTED", call { bridge.getConnectionStatus(id) }.getString("state"))
        connect()
        // Kept in a local so the same bridge can still be queried after close().
        val b = bridge
        close()
        assertTrue(b.getConnectionStatus(id).contains("\"deviceOpened\":false"))
        assertTrue("App closed" in b.getNativeLogs())
    }

    @Test
    fun connectAndSendErrorsAreReportedWithTheirCodes() {
        val hid = StandIn.device(address = 5, serial = false)
        startWithDevice(permitted = false)
        StandIn.attach(activity, hid, null, permitted = true)
        fun code(r: String) = JSONObject(r).getString("code")
        // Each check fails at a different stage: an unknown id, a config with dataBits but no
        // baudRate, missing permission, then a device with no matching driver.
        assertEquals("NO_DEVICE", code(bridge.connectSerial("999", """{"baudRate":9600}""")))
        assertEquals("INVALID_CONFIG", code(bridge.connectSerial(id, """{"dataBits":8}""")))
        assertEquals("PERMISSION_REQUIRED", code(bridge.connectSerial(id, """{"baudRate":9600}""")))
        assertEquals("DRIVER_NOT_FOUND", code(bridge.connectSerial(hid.deviceId.toString(), """{"baudRate":9600}""")))
        // Reattaching the serial device as permitted, with its controller behind it, lets
        // connect() succeed.
        StandIn.attach(activity, device, standIn, permitted = true)
        connect()
        assertEquals("ALREADY_CONNECTED", code(bridge.connectSerial(id, """{"baudRate":9600}""")))
        // G is not a hex digit, and é is outside ASCII.
        assertEquals("INVALID_INPUT", code(bridge.sendHex(id, "01 0G")))
        assertEquals("INVALID_INPUT", code(bridge.sendAscii(id, "é")))
    }

    @Test
    fun aBrokenLinkIsLostAndADetachEndsTheConnection() {
        startWithDevice()
        connect()
        // Unplugs the controller while the device stays listed, so every transfer returns -1 and
        // the read loop fails.
        StandIn.breakLink(device)
        assertEquals("CONNECTION_LOST", awaitEvent("onSerialError").getString("code"))
        assertFalse(awaitEvent("onSerialDisconnected").getBoolean("expected"))
        assertEquals("ERROR", call { bridge.getConnectionStatus(id) }.getString("state"))

        // An unplugged controller stays failed, so a fresh one is attached for the second half.
        standIn = StandInController()
        StandIn.attach(activity, device, standIn, permitted = true)
        connect()
        StandIn.detach(activity, device)
        awaitEvent("onUsbDeviceDetached")
        // n = 2 selects the second disconnect event, because the first came from the broken link.
        // A detach is also reported as unexpected.
        assertFalse(awaitEvent("onSerialDisconnected", n = 2).getBoolean("expected"))
        assertFalse(call { bridge.getConnectionStatus(id) }.getBoolean("deviceOpened"))
    }

    @Test
    fun readOnlyPolicyBlocksWritesAndControlLines() {
        startWithDevice()
        connect()
        // FC03 is a read and FC06 a single-register write, both at address 0.
        val read = HexCodec.toHex(StandInController.request(1, 3, 0, 1))
        val write = HexCodec.toHex(StandInController.request(1, 6, 0, 1))
        fun code(r: String) = JSONObject(r).optString("code")
        // PASSIVE blocks every send, reads included, and control-line changes.
        val set = call { bridge.setReadOnlyPolicy("""{"mode":"READ_ONLY","readMethod":"PASSIVE"}""") }
        assertEquals("READ_ONLY", set.getString("mode"))
        assertEquals("BLOCKED_BY_POLICY", code(bridge.sendHex(id, read)))
        assertEquals("BLOCKED_BY_POLICY", code(bridge.setControlLines(id, """{"dataTerminalReady":true}""")))
        assertTrue(standIn.received.isEmpty())
        // ACTIVE_READ_ONLY lets a Modbus read through but still blocks the write function code and
        // ASCII text.
        call { bridge.setReadOnlyPolicy("""{"mode":"READ_ONLY","readMethod":"ACTIVE_READ_ONLY"}""") }
        assertEquals("ACTIVE_READ_ONLY", call { bridge.getReadOnlyPolicy() }.getString("readMethod"))
        assertEquals("BLOCKED_BY_POLICY", code(bridge.sendHex(id, write)))
        assertEquals("BLOCKED_BY_POLICY", code(bridge.sendAscii(id, "M3")))
        assertEquals(8, call { bridge.sendHex(id, read) }.getInt("written"))
        // The device saw only the read frame, so none of the blocked calls wrote a byte.
        assertEquals(read, HexCodec.toHex(standIn.received.toByteArray()))
        assertTrue("WRITE_BLOCKED" in logEvents())
    }
}
