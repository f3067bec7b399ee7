/*
 * Checks the rules directly, without starting an activity: hex parsing, serial settings, the
 * read-only policy with the Modbus CRC, probe parsing and answer evaluation, discovery scoring,
 * ranking and profiles, connection state, USB classes, and Initiation Maps with their store. The
 * read and write frames are reused across these tests, and withCrc makes further frames whose
 * checksum is valid.
 */
package com.elrivo.acnc

import com.elrivo.acnc.standin.StandInController
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** [frame] followed by its Modbus CRC, low byte first. */
fun withCrc(frame: ByteArray): ByteArray = ReadOnlyPolicy.crc16(frame).let { frame + byteArrayOf(it.toByte(), (it shr 8).toByte()) }

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * classify reports these two frames as MODBUS_READ and MODBUS_WRITE, and the probe, policy and
     * map tests reuse them.
     */
    private val read = StandInController.request(1, 3, 0, 2)
    private val write = StandInController.request(1, 6, 0, 1)

    /**
     * Every rejection checked here is an IllegalArgumentException, the type that require throws.
     */
    private fun fails(block: () -> Unit) { assertThrows(IllegalArgumentException::class.java) { block() } }

    @Test
    fun hexCodecParsesPairsAndRejectsEverythingElse() {
        // The space, tab and newline between pairs are all skipped, and FF comes back as the
        // signed byte -1.
        assertArrayEquals(byteArrayOf(1, 3, 0x0A, -1), HexCodec.parseHex(" 01 03\t0a\nFF "))
        // toHex masks each byte with 0xFF, so -1 prints as FF rather than as a negative number.
        assertEquals("01 03 0A FF", HexCodec.toHex(byteArrayOf(1, 3, 0x0A, -1)))
        // "013" has an odd number of digits, "0G" and the x in "0x01" are not hex digits, and " "
        // leaves no digits at all.
        fails { HexCodec.parseHex("013") }
        fails { HexCodec.parseHex("0G") }
        fails { HexCodec.parseHex("0x01") }
        fails { HexCodec.parseHex(" ") }
        // Full-width digits are not in HEX_DIGITS even after lowercaseChar, so indexOf gives -1
        // and the pair is rejected.
        fails { HexCodec.parseHex("０１") }
        // "G0\r" keeps each character's code: 0x47, 0x30, 0x0D. The degree sign is 0x80 or above,
        // so it fails the require.
        assertArrayEquals(byteArrayOf(0x47, 0x30, 0x0D), HexCodec.encodeAscii("G0\r"))
        fails { HexCodec.encodeAscii("G0°") }
    }

    @Test
    fun serialSettingsMapTheLineAndRejectBadValues() {
        // Only baudRate is required. The others default to 8 data bits, one stop bit and no
        // parity, labelled "9600 8N1".
        val s = SerialSettings.fromJson("""{"baudRate":9600}""")
        assertEquals(listOf(8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE), listOf(s.dataBits, s.stopBits, s.parity))
        assertEquals("9600 8N1", s.label)
        // Parity and flow names are read without regard to case. A stop-bit value of 1.5 maps to
        // STOPBITS_1_5, and XON/XOFF flow leaves rtsCts false.
        val x = SerialSettings.fromJson("""{"baudRate":19200,"dataBits":7,"parity":"even","stopBits":1.5,"flowControl":"xon_xoff"}""")
        assertEquals(listOf(UsbSerialPort.STOPBITS_1_5, UsbSerialPort.PARITY_EVEN), listOf(x.stopBits, x.parity))
        assertEquals("19200 7E1.5 XON/XOFF", x.label)
        assertFalse(x.rtsCts)
        assertTrue(SerialSettings.fromJson("""{"baudRate":9600,"flowControl":"RTS_CTS"}""").rtsCts)
        // Each of these fails: no baud, baud 49, 9 data bits, 1.4 stop bits, an unknown parity or
        // flow name, and a 60001 ms read timeout.
        listOf("""{}""", """{"baudRate":49}""", """{"baudRate":9600,"dataBits":9}""", """{"baudRate":9600,"stopBits":1.4}""",
            """{"baudRate":9600,"parity":"X"}""", """{"baudRate":9600,"flowControl":"DTR"}""",
            """{"baudRate":9600,"readTimeoutMs":60001}""").forEach { fails { SerialSettings.fromJson(it) } }
        // A discovery candidate converts to settings, with O standing for odd parity in the label.
        assertEquals("115200 8O2", SerialCandidate(115200, 8, "ODD", 2, "NONE").toSettings().label)
    }

    @Test
    fun readOnlyPolicyClassifiesFramesAndGuardsWrites() {
        // The nine digits are the common CRC check string, and the Modbus CRC of them is 0x4B37.
        // For such a value withCrc would append 0x37 and then 0x4B.
        assertEquals(0x4B37, ReadOnlyPolicy.crc16("123456789".toByteArray()))
        assertEquals(ReadOnlyPolicy.Kind.MODBUS_READ, ReadOnlyPolicy.classify(read))
        assertEquals(ReadOnlyPolicy.Kind.MODBUS_WRITE, ReadOnlyPolicy.classify(write))
        // Replacing the last CRC byte with 0 keeps the shape of a read but breaks the checksum, so
        // the frame is UNVERIFIED.
        assertEquals(ReadOnlyPolicy.Kind.UNVERIFIED, ReadOnlyPolicy.classify(read.copyOf(7) + 0))
        // withCrc gives 1, 3, 0 a valid checksum, but the frame is not a full read request, so it
        // is MODBUS_OTHER.
        val other = withCrc(byteArrayOf(1, 3, 0))
        assertEquals(ReadOnlyPolicy.Kind.MODBUS_OTHER, ReadOnlyPolicy.classify(other))

        // A new policy lets a write and a USER control-line change through, since neither call
        // throws.
        val p = ReadOnlyPolicy()
        p.checkTx(write)
        p.checkControlLines("USER")
        // READ_ONLY with PASSIVE reading blocks even a Modbus read, with code BLOCKED_BY_POLICY,
        // and it also blocks the RS485 direction line.
        p.update("""{"mode":"READ_ONLY","readMethod":"PASSIVE"}""")
        assertEquals("BLOCKED_BY_POLICY", assertThrows(SerialException::class.java) { p.checkTx(read) }.code)
        assertThrows(SerialException::class.java) { p.checkControlLines("RS485_DIRECTION") }
        val documented = "A5 01"
        // ACTIVE_READ_ONLY admits Modbus reads, the documented frame and the RS485 direction line.
        // The write frame is still refused even though it is listed in documentedReads, and so are
        // an unlisted byte and USER lines.
        p.update("""{"mode":"READ_ONLY","readMethod":"ACTIVE_READ_ONLY","documentedReads":[{"hex":"$documented"},{"hex":"${HexCodec.toHex(write)}"}]}""")
        p.checkTx(read)
        p.checkTx(HexCodec.parseHex(documented))
        p.checkControlLines("RS485_DIRECTION")
        assertThrows(SerialException::class.java) { p.checkTx(write) }
        assertThrows(SerialException::class.java) { p.checkTx(byteArrayOf(0x3F)) }
        assertThrows(SerialException::class.java) { p.checkControlLines("USER") }

        // A rejected update must leave the policy exactly as it was, which the equal snapshots
        // prove.
        val before = p.snapshot()
        fails { p.update("""{"mode":"SAFE"}""") }
        fails { p.update("""{"mode":"NORMAL","readMethod":"PUSH"}""") }
        assertEquals(before, p.snapshot())
        // enterDiscovery(false) switches reading to PASSIVE, and restore with the earlier snapshot
        // brings the whole policy back.
        p.enterDiscovery(false)
        assertEquals("PASSIVE", p.getReadMethod())
        p.restore(before)
        assertEquals(before, p.snapshot())
    }

    @Test
    fun probesAreParsedSafelyAndTheirAnswersEvaluated() {
        // Joins the given objects into one JSON array, the form parse takes.
        fun parse(vararg o: String) = ReadOnlyProbeManager.parse(JSONArray(o.joinToString(",", "[", "]")))
        val hex = HexCodec.toHex(read)
        // Three entries give two probes. The second, which has the same bytes as the first, is
        // absent from the result, and the unnamed third gets PROBE_3, after its place in the
        // array.
        val probes = parse("""{"name":"status","hex":"$hex","kind":"modbus"}""", """{"hex":"$hex","reference":"manual"}""",
            """{"hex":"3F 0D","reference":"manual p.12","expectPrefixHex":"3E"}""")
        assertEquals(listOf("status", "PROBE_3"), probes.map { it.name })
        // kind is upper-cased, and the entry with no kind but a reference and non-Modbus bytes
        // becomes DOCUMENTED.
        assertEquals(listOf("MODBUS", "DOCUMENTED"), probes.map { it.kind })
        // A null array parses to an empty list.
        assertTrue(ReadOnlyProbeManager.parse(null).isEmpty())
        // These are rejected: the write frame as a Modbus probe, non-Modbus bytes declared MODBUS,
        // and non-Modbus bytes with no reference.
        fails { parse("""{"hex":"${HexCodec.toHex(write)}","kind":"MODBUS"}""") }
        fails { parse("""{"hex":"3F 0D","kind":"MODBUS"}""") }
        fails { parse("""{"hex":"3F 0D"}""") }

        val modbus = probes[0]
        // A read reply carrying a byte count of 4 and its CRC. Because of the stray 0x55 in front,
        // the evaluation must find the reply inside the received bytes before it can verify it.
        val reply = withCrc(byteArrayOf(1, 3, 4, 0, 0, 0, 1))
        val ok = ReadOnlyProbeManager.evaluate(modbus, byteArrayOf(0x55) + reply, 12)
        assertEquals("MODBUS_RESPONSE", ok.outcome)
        assertTrue(ok.verified)
        // Function byte 0x83 is function 3 with the 0x80 bit set, which marks a Modbus exception
        // reply; the outcome carries its code, 2.
        val exception = withCrc(byteArrayOf(1, 0x83.toByte(), 2))
        assertEquals("MODBUS_EXCEPTION_2", ReadOnlyProbeManager.evaluate(modbus, exception, 5).outcome)
        // The same reply with its last CRC byte replaced is no longer verified.
        assertFalse(ReadOnlyProbeManager.evaluate(modbus, reply.copyOf(8) + 0, 5).verified)
        // No bytes at all, with null as the third argument, give NO_RESPONSE.
        assertEquals("NO_RESPONSE", ReadOnlyProbeManager.evaluate(modbus, ByteArray(0), null).outcome)
        val documented = probes[1]
        // The documented probe expects a reply that starts with its prefix byte 3E. The same
        // characters in another order are UNRECOGNIZED_RESPONSE.
        assertEquals("DOCUMENTED_RESPONSE", ReadOnlyProbeManager.evaluate(documented, ">OK".toByteArray(), 3).outcome)
        assertEquals("UNRECOGNIZED_RESPONSE", ReadOnlyProbeManager.evaluate(documented, "OK>".toByteArray(), 3).outcome)
    }

    @Test
    fun discoveryScoringAnalysesScoresAndRanks() {
        // At 9600 baud the frame gap is 20 ms; chunks closer together than this join one frame.
        assertEquals(20.0, DiscoveryScoring.frameGapMs(9600), 0.0)
        val line = "ST 1 OK\r\n".toByteArray()
        // Five 9-byte lines arrive 100 ms apart: 45 bytes and 5 lines. Since 100 ms exceeds the 20
        // ms gap, each chunk is its own frame candidate, and the equal gaps give a coefficient of
        // variation of 0.
        val text = DiscoveryScoring.analyze((0 until 5).map { DiscoveryScoring.Chunk(it * 100L, line) }, 9600)
        assertEquals(listOf(45, 5, 5, 5), listOf(text.rxBytes, text.lines, text.frameCandidates, text.repeatedPatterns))
        assertEquals(0.0, text.gapCv!!, 0.0)
        val score = DiscoveryScoring.score(text, null, null, null)
        // 25 RX + 11 volume + 10 printable + 10 lines + 10 repeated length + 5 timing
        assertEquals(71, score.score)
        assertEquals("PROBABLE", score.confidence)
        // No chunks give the default Analysis, which scores as UNKNOWN.
        assertEquals(DiscoveryScoring.Analysis(), DiscoveryScoring.analyze(emptyList(), 9600))
        assertEquals("UNKNOWN", DiscoveryScoring.score(DiscoveryScoring.Analysis(), null, null, null).confidence)
        // one stream of chunks closer than the gap is one frame; a Modbus reply counts as a valid frame
        val frames = DiscoveryScoring.analyze(listOf(DiscoveryScoring.Chunk(0, read.copyOf(4)), DiscoveryScoring.Chunk(5, read.copyOfRange(4, 8))), 9600)
        // The two halves of the read frame arrive 5 ms apart, under the 20 ms gap, so they join
        // into one frame, and the rejoined 8 bytes count as one valid frame.
        assertEquals(listOf(1, 1), listOf(frames.frameCandidates, frames.validFrames))
        // The input is forty zero bytes in one chunk. Passing 2 and 0 instead of nulls lowers its
        // score, and with nulls it reaches only CANDIDATE.
        val junk = DiscoveryScoring.analyze(listOf(DiscoveryScoring.Chunk(0, ByteArray(40))), 9600)
        assertTrue(DiscoveryScoring.score(junk, 2, 0, null).score < DiscoveryScoring.score(junk, null, null, null).score)
        assertEquals("CANDIDATE", DiscoveryScoring.score(junk, null, null, null).confidence)

        // Builds a result in which only the baud, the score, the confidence and the fault vary.
        fun result(label: Int, s: DiscoveryScoring.Score, fault: DiscoveryFault = DiscoveryFault.NONE) = SerialDiscoveryResult(
            SerialCandidate(label, 8, "NONE", 1, "NONE"), "PASSIVE", "", 0, text, null, null, null, null, null, null,
            null, null, 0, s.score, s.confidence, s.reasons, fault)
        val ranked = DiscoveryScoring.rank(listOf(
            result(1200, DiscoveryScoring.Score(60, "PROBABLE", emptyList())),
            result(2400, DiscoveryScoring.Score(100, "HIGH_CONFIDENCE", emptyList()), DiscoveryFault.USB_TRANSPORT),
            result(4800, DiscoveryScoring.Score(40, "VERIFIED", emptyList())),
            result(9600, DiscoveryScoring.Score(70, "PROBABLE", emptyList()))))
        // The 2400 result with a USB_TRANSPORT fault is left out despite scoring 100. The VERIFIED
        // 4800 comes first despite scoring lowest, and the rest follow by score, 70 before 60.
        assertEquals(listOf(4800, 9600, 1200), ranked.map { it.candidate.baudRate })
    }

    @Test
    fun discoveryProfileBuildsCandidatesAndRejectsBadValues() {
        // The default profile yields 96 passive candidates and the full matrix yields 288.
        assertEquals(96, SerialDiscoveryProfile().passiveCandidates().size)
        assertEquals(288, SerialDiscoveryProfile(fullMatrix = true).passiveCandidates().size)
        val narrow = SerialDiscoveryProfile.fromJson(JSONObject("""{"baudRates":[9600,19200],"dataBits":[8],"parity":["none","EVEN"],"stopBits":[1]}"""))
        // The candidates run baud by baud, NONE before EVEN, and passive labels carry no flow
        // suffix.
        assertEquals(listOf("9600 8N1", "9600 8E1", "19200 8N1", "19200 8E1"), narrow.passiveCandidates().map { it.label })
        // no data received: the fallback formats inside the profile, with every flow setting but NONE
        assertEquals(listOf("9600 8N1 RTS/CTS", "9600 8N1 XON/XOFF", "19200 8N1 RTS/CTS", "19200 8N1 XON/XOFF"),
            narrow.handshakeCandidates(emptyList()).map { it.label })
        // With NONE as the only flow setting, the handshake phase has nothing to try.
        assertTrue(narrow.copy(flowControl = listOf("NONE")).handshakeCandidates(emptyList()).isEmpty())
        val marked = narrow.copy(frameMarkers = listOf(0x02, 0xAA))
        // frameMarkers survive toJson and fromJson, so the profile is equal after the round trip.
        assertEquals(marked, SerialDiscoveryProfile.fromJson(marked.toJson()))
        // These are rejected: no bauds, an unknown parity, 3 stop bits, a 50 ms listen time and a
        // fallback format with 9 data bits.
        listOf("""{"baudRates":[]}""", """{"parity":["NONE","X"]}""", """{"stopBits":[3]}""", """{"listenTimeMs":50}""",
            """{"handshakeFallbackFormats":["9N1"]}""").forEach { fails { SerialDiscoveryProfile.fromJson(JSONObject(it)) } }
    }

    @Test
    fun connectionStateFollowsItsPriority() {
        // The defaults describe a usable port: a driver and permission, with nothing connecting,
        // connected or failed.
        fun state(driver: Boolean = true, permission: Boolean = true, connecting: Boolean = false, connected: Boolean = false,
                  error: String? = null, was: Boolean = false) = SerialConnectionState.resolve(driver, permission, connecting, connected, error, was)
        // These cases show the priority. CONNECTED wins over everything, CONNECTING applies even
        // without a driver, UNSUPPORTED wins over a missing permission, and PERMISSION_REQUIRED
        // wins over an error. ERROR, DISCONNECTED after an earlier connection, and READY come
        // last.
        assertEquals(SerialConnectionState.CONNECTED, state(connected = true, connecting = true, error = "x"))
        assertEquals(SerialConnectionState.CONNECTING, state(connecting = true, driver = false))
        assertEquals(SerialConnectionState.UNSUPPORTED, state(driver = false, permission = false))
        assertEquals(SerialConnectionState.PERMISSION_REQUIRED, state(permission = false, error = "x"))
        assertEquals(SerialConnectionState.ERROR, state(error = "x", was = true))
        assertEquals(SerialConnectionState.DISCONNECTED, state(was = true))
        assertEquals(SerialConnectionState.READY, state())
    }

    @Test
    fun usbClassesMapToCategoriesAndNames() {
        // In USB class codes 0x0E is video and 0x03 is HID. With the third argument true the
        // device is serial despite a HID interface, and a video interface outranks a HID one.
        assertEquals(UsbCategory.USB_SERIAL, UsbClassifier.category(0x0E, listOf(0x03), true))
        assertEquals(UsbCategory.USB_VIDEO, UsbClassifier.category(0, listOf(0x03, 0x0E), false))
        // A HID device class gives USB_HID, and a vendor-specific class with a CDC data interface
        // gives OTHER_USB.
        assertEquals(UsbCategory.USB_HID, UsbClassifier.category(0x03, listOf(0x08), false))
        assertEquals(UsbCategory.OTHER_USB, UsbClassifier.category(0xFF, listOf(0x0A), false))
        assertEquals("CDC data", UsbClassifier.className(0x0A))
        // A class without a name is shown as "Class 0x" followed by two hex digits.
        assertEquals("Class 0x42", UsbClassifier.className(0x42))
    }

    @Test
    fun initiationMapsFitOnlyTheirDeviceAndProfilesAndAreStored() {
        val device = JSONObject().put("driver", "CDC_ACM").put("vid", "2341").put("pid", "0043")
        val best = SerialDiscoveryResult(SerialCandidate(19200, 8, "EVEN", 1, "NONE"), "ACTIVE", "", 0,
            DiscoveryScoring.Analysis(rxBytes = 10), null, null, null, null, null, null, null, null, 0, 90, "VERIFIED", emptyList(), DiscoveryFault.NONE)
        val probe = ReadOnlyProbe("status", "MODBUS", read, "", null, "user")
        // build copies the candidate's label and the result's confidence into serial, and stores
        // each probe's bytes as hex.
        val map = InitiationMap.build("cnc", "ANDROID_NATIVE_USB", device, "RS485", null, best, 1000, "LATHE", "GENERIC", listOf(probe))
        assertEquals("19200 8E1", map.getJSONObject("serial").getString("label"))
        assertEquals("VERIFIED", map.getJSONObject("serial").getString("confidence"))
        assertEquals(HexCodec.toHex(read), map.getJSONArray("readProbes").getJSONObject(0).getString("hex"))

        assertEquals(emptyList<String>(), InitiationMap.mismatches(map, "2341", "0043", "CDC_ACM", "LATHE", "GENERIC"))
        // A null profile is not checked, so matching vid, pid and driver fit whether or not the
        // profiles are given.
        assertEquals(emptyList<String>(), InitiationMap.mismatches(map, "2341", "0043", "CDC_ACM", null, null))
        // One wrong vid gives exactly one issue.
        assertEquals(1, InitiationMap.mismatches(map, "0403", "0043", "CDC_ACM", null, null).size)
        val detached = InitiationMap.mismatches(map, null, null, null, null, null)
        // With no vid, each of the three device fields fails as detached.
        assertEquals(3, detached.size)
        assertTrue(detached.all { it.endsWith("but no device is attached.") })
        // A null driver on an attached device reads as "none" in the message.
        assertEquals(listOf("Driver: the map expects CDC_ACM, the device has none."), InitiationMap.mismatches(map, "2341", "0043", null, null, null))
        // Both profiles differ, one issue each.
        assertEquals(2, InitiationMap.mismatches(map, "2341", "0043", "CDC_ACM", "MILL", "FANUC").size)

        // A fresh temporary directory, so the ids start at 1.
        val dir = Files.createTempDirectory("maps").toFile()
        val store = InitiationMapStore(dir)
        val first = store.save("first", map)
        val second = store.save("second", JSONObject().put("name", "manual"))
        // A second store on the same directory lists both maps by id and name, in save order, and
        // loads each one back, so the maps are read back from the files.
        val again = InitiationMapStore(dir)
        assertEquals(listOf(first to "first", second to "second"), again.list().map { it.getString("id") to it.getString("name") })
        assertEquals("cnc", again.load(first).getString("name"))
        assertEquals("manual", again.load(second).getString("name"))
        // An id with no file throws IllegalArgumentException.
        fails { again.load("missing") }
    }
}
