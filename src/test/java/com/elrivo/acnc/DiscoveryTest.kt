/*
 * Runs communication discovery end to end through the bridge against a StandInController set to
 * one line coding. Each test checks the completion event, the session results and the Initiation
 * Map built from the best candidate. Discovery runs on a worker thread, so each test starts it,
 * waits for the onDiscovery events with awaitEvent, and only then reads the session. Further tests
 * stop or detach a run part way through, provoke each refusal code of startCommunicationDiscovery,
 * and reload saved maps from a new activity.
 */
package com.elrivo.acnc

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
class DiscoveryTest : AppTest() {
    /**
     * RulesTest classifies StandInController.request(1, 3, 0, 2) as a Modbus read, so the bridge
     * accepts it as a MODBUS probe.
     */
    private val probe = """{"name":"status","kind":"MODBUS","hex":"${HexCodec.toHex(StandInController.request(1, 3, 0, 2))}"}"""

    /**
     * Two bauds, one data width, two parities and one stop width give four passive candidates, as
     * in the narrow profile of RulesTest. The short listen and timeout values keep each candidate
     * brief.
     */
    private fun config(probes: String = "[$probe]", bauds: String = "[9600,19200]") = """{"deviceId":"$id",
        "profile":{"baudRates":$bauds,"dataBits":[8],"parity":["NONE","EVEN"],"stopBits":[1],"flowControl":["NONE","RTS_CTS"],
        "handshakeTopN":1,"listenTimeMs":300,"settleMs":0,"responseTimeoutMs":200},
        "probes":$probes,"machineProfile":"LATHE","controllerProfile":"MODBUS_PLC","mapName":"lathe"}"""

    private fun start(cfg: String) = call { bridge.startCommunicationDiscovery(cfg) }

    /**
     * Waits up to 20 s, because the passive, handshake and active phases must all finish on the
     * worker first.
     */
    private fun finished(): JSONObject = awaitEvent("onDiscoveryCompleted", 20_000)

    @Test
    fun discoveryFindsTheControllersSettingVerifiesItAndBuildsAMap() {
        // The test expects discovery to settle on exactly this coding, 19200 8E1, with the Modbus
        // probe answered.
        standIn = StandInController(LineCoding.of(19200, "8E1"))
        startWithDevice()
        assertEquals("RUNNING", start(config()).getJSONObject("status").getString("status"))
        val done = finished()
        assertEquals("COMPLETED", done.getString("status"))
        assertTrue(done.getString("conclusion"), done.getString("conclusion").startsWith("BEST CANDIDATE: 19200 8E1 — VERIFIED"))
        val session = call { bridge.getCommunicationDiscoveryResults() }.getJSONObject("session")
        val results = session.getJSONArray("results")
        val phases = (0 until results.length()).map { results.getJSONObject(it).getString("phase") }
        // distinct keeps the first appearances, so this also checks that the phases ran in this
        // order.
        assertEquals(listOf("PASSIVE", "HANDSHAKE", "ACTIVE"), phases.distinct())
        assertEquals("19200 8E1", session.getJSONArray("ranking").getString(0))
        val best = session.getJSONObject("best")
        assertTrue(best.getInt("rxBytes") > 0)
        assertEquals("MODBUS_RESPONSE", best.getJSONArray("probes").getJSONObject(0).getString("outcome"))
        val map = session.getJSONObject("initiationMap")
        assertEquals("19200 8E1", map.getJSONObject("serial").getString("label"))
        assertEquals("lathe", map.getString("name"))
        for (e in listOf("onDiscoveryStarted", "onDiscoveryProgress", "onDiscoveryCandidateCompleted",
                "onDiscoveryBestCandidateChanged", "onDiscoveryLog", "onDiscoveryData")) assertTrue(e, events(e).isNotEmpty())
        // After the run the port is closed again and the read-only policy is back to NORMAL.
        assertFalse(call { bridge.getConnectionStatus(id) }.getBoolean("deviceOpened"))
        assertEquals("NORMAL", call { bridge.getReadOnlyPolicy() }.getString("mode"))

        // Saving here stores the map of the finished session. Validating it against the same
        // device and profiles finds no issue.
        val saved = call { bridge.saveInitiationMap("lathe map") }.getString("id")
        val check = call { bridge.validateInitiationMap(saved, id, "LATHE", "MODBUS_PLC") }
        assertTrue(check.toString(), check.getBoolean("valid"))
    }

    @Test
    fun aSilentLineWithoutProbesIsInconclusiveAndBuildsNoMap() {
        // 38400 lies outside the config's 9600 and 19200, so every candidate listens to a silent
        // line.
        standIn = StandInController(LineCoding.of(38400, "8N1"))
        startWithDevice()
        // Before any run there is no map to save.
        assertEquals("NO_MAP", call { bridge.saveInitiationMap("none") }.getString("code"))
        start(config(probes = "[]"))
        val done = finished()
        assertTrue(done.getString("conclusion").startsWith("INCONCLUSIVE"))
        assertTrue(done.isNull("initiationMap"))
        val session = call { bridge.getCommunicationDiscoveryResults() }.getJSONObject("session")
        assertTrue(session.getString("activeNote").contains("NOT AVAILABLE"))
        assertEquals("NO_MAP", call { bridge.saveInitiationMap("none") }.getString("code"))
    }

    @Test
    fun stopEndsARunAsStoppedAndADetachAsInterrupted() {
        startWithDevice()
        start(config(bauds = "[1200,2400,4800,9600,19200,38400]"))
        awaitEvent("onDiscoveryCandidateCompleted")
        assertTrue(call { bridge.stopCommunicationDiscovery() }.getJSONObject("status").getBoolean("running"))
        val stopped = awaitEvent("onDiscoveryStopped", 10_000)
        assertEquals("STOPPED", stopped.getString("status"))
        assertTrue(stopped.getString("conclusion").startsWith("Stopped by user"))
        // The count shows that at least one candidate was tested before the stop and that the run
        // ended before finishing.
        assertTrue(stopped.getInt("tested") in 1..11)

        start(config(bauds = "[1200,2400,4800,9600,19200,38400]"))
        // Waiting for index 2 makes the detach land while candidates are still being tested.
        awaitEvent("onDiscoveryProgress") { it.optInt("index") == 2 }
        StandIn.detach(activity, device)
        // Events stay recorded for the whole test, so the first run's stop event is still there;
        // this call waits for the second one.
        val interrupted = awaitEvent("onDiscoveryStopped", 10_000, n = 2)
        assertEquals("INTERRUPTED", interrupted.getString("status"))
        assertEquals("DISCOVERY INTERRUPTED — USB DEVICE REMOVED", interrupted.getString("conclusion"))
    }

    @Test
    fun discoveryRefusesWhatItCannotRun() {
        // A non-serial device at another address: the bridge knows it, but finds no serial driver
        // for it.
        val hid = StandIn.device(address = 9, serial = false)
        // The serial device starts without permission and is attached again with permission once
        // that refusal has been checked.
        startWithDevice(permitted = false)
        StandIn.attach(activity, hid, null, permitted = true)
        fun code(cfg: String) = start(cfg).getString("code")
        // Each call below is built to fail for a single reason: no deviceId, then an unknown id.
        assertEquals("NO_DEVICE", code("""{"profile":{}}"""))
        assertEquals("NO_DEVICE", code("""{"deviceId":"77"}"""))
        assertEquals("DRIVER_NOT_FOUND", code("""{"deviceId":"${hid.deviceId}"}"""))
        assertEquals("PERMISSION_REQUIRED", code(config()))
        StandIn.attach(activity, device, standIn, permitted = true)
        assertEquals("INVALID_PROFILE", code("""{"deviceId":"$id","profile":{"baudRates":[]}}"""))
        val write = HexCodec.toHex(StandInController.request(1, 6, 0, 1))
        // The write frame is refused as a probe, and so is a non-Modbus frame that gives no
        // reference.
        assertEquals("PROBE_REJECTED", code("""{"deviceId":"$id","probes":[{"hex":"$write","kind":"MODBUS"}]}"""))
        assertEquals("PROBE_REJECTED", code("""{"deviceId":"$id","probes":[{"hex":"3F 0D"}]}"""))
        connect()
        // An open connection on the device makes discovery refuse the port.
        assertEquals("PORT_IN_USE", code(config()))
        call { bridge.disconnectSerial(id) }
        start(config(bauds = "[1200,2400,4800,9600]"))
        // While a run is going, a second start is BUSY and a plain connection is refused with
        // DISCOVERY_RUNNING.
        assertEquals("BUSY", code(config()))
        assertEquals("DISCOVERY_RUNNING", call { bridge.connectSerial(id, """{"baudRate":9600}""") }.getString("code"))
        // The run is stopped and its end awaited before the test returns.
        call { bridge.stopCommunicationDiscovery() }
        awaitEvent("onDiscoveryStopped", 10_000)
    }

    @Test
    fun mapsAreSavedListedLoadedAndValidatedAcrossActivities() {
        val other = StandIn.device(address = 4, vendorId = 0x0403, productId = 0x6001)
        startWithDevice()
        StandIn.attach(activity, other, StandInController(), permitted = true)
        // The map's vid, pid and driver match the default StandIn device, as the zero issues for
        // id show.
        val map = """{"name":"mill","device":{"vid":"2341","pid":"0043","driver":"CDC_ACM"},"machineProfile":"MILL","controllerProfile":"GENERIC"}"""
        val first = call { bridge.saveInitiationMapJson("mill", map) }.getString("id")
        val second = call { bridge.saveInitiationMapJson("copy", map) }.getString("id")
        // Closing and restarting the activity shows that the maps outlive it.
        close()
        start()
        val listed = call { bridge.listInitiationMaps() }.getJSONArray("maps")
        assertEquals(listOf(first, second), (0 until listed.length()).map { listed.getJSONObject(it).getString("id") })
        assertEquals("mill", call { bridge.loadInitiationMap(first) }.getJSONObject("map").getString("name"))
        fun issues(deviceId: String, machine: String = "", controller: String = "") =
            call { bridge.validateInitiationMap(first, deviceId, machine, controller) }.getJSONArray("issues").length()
        assertEquals(0, issues(id, "MILL", "GENERIC"))
        // The other device differs in vid, pid and driver. The empty profile strings add no
        // issues, so here they count as not given.
        assertEquals(3, issues(other.deviceId.toString()))
        // Both profile names differ from the map's MILL and GENERIC, one issue each.
        assertEquals(2, issues(id, "LATHE", "FANUC"))
        StandIn.detach(activity, device)
        // Once the device is detached, each of vid, pid and driver reports that no device is
        // attached.
        assertEquals(3, issues(id))
    }
}
