package com.elrivo.acnc

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.util.concurrent.ConcurrentHashMap

/**
 * The serial/session layer: one USB serial connection per device id. It opens a port
 * with the chosen [SerialSettings], runs the read loop (usb-serial-for-android
 * [SerialInputOutputManager]) and keeps RX/TX counters.
 *
 * Transmitted bytes and control-line changes are checked by [policy] before they reach
 * the port, and connection errors are recorded and reported through [Listener].
 *
 * Thread-safe: connections live in a [ConcurrentHashMap]; the read loop calls back on
 * its own thread.
 */
class SerialManager(
    private val usbManager: UsbManager?,
    private val log: NativeLog,
    private val listener: Listener,
) {
    /** Guard applied to every write and to every DTR/RTS change. */
    val policy = ReadOnlyPolicy(log)

    /** RX tap, if installed: sees exactly the bytes the read loop receives. */
    @Volatile
    var rxTap: ((String, ByteArray) -> Unit)? = null

    /** Called with the read-loop exception (onRunError) before the connection is torn down. */
    @Volatile
    var errorTap: ((String, Exception) -> Unit)? = null

    /**
     * onData and the run-error callbacks arrive on the read-loop thread, while disconnect
     * notifications come from the caller's thread.
     */
    interface Listener {
        fun onData(deviceId: String, data: ByteArray)
        fun onDisconnected(deviceId: String, expected: Boolean, reason: String)
        fun onError(deviceId: String, code: String, message: String, fatal: Boolean)
    }

    private class Connection(
        val device: UsbDevice,
        val driverFamily: String?,
        val usb: UsbDeviceConnection,
        val port: UsbSerialPort,
        @Volatile var io: SerialInputOutputManager?,
        @Volatile var settings: SerialSettings,
        val stats: Stats,
    )

    /**
     * Fields are volatile because the read-loop thread updates them while other threads read them.
     */
    class Stats {
        @Volatile var rxBytes = 0L
        @Volatile var txBytes = 0L
        @Volatile var errors = 0L
        @Volatile var connectedAt: String? = null
    }

    private val connections = ConcurrentHashMap<String, Connection>()

    /** Device ids with a connect currently in progress. */
    private val connecting: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** deviceId → message of the last connection error; reported in [status]. */
    private val lastError = ConcurrentHashMap<String, String>()

    /** Device ids that have been connected at least once. */
    private val wasConnected: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun isConnected(id: String): Boolean = connections.containsKey(id)

    /** True while a connect for [id] is in flight. */
    fun isConnecting(id: String): Boolean = connecting.contains(id)

    fun lastError(id: String): String? = lastError[id]

    fun wasConnected(id: String): Boolean = id in wasConnected

    /** Current port settings for [id], or null if not connected. */
    fun settings(id: String): SerialSettings? = connections[id]?.settings

    /** The connection counters for [id], or null if not connected. */
    fun stats(id: String): Stats? = connections[id]?.stats

    /** Device ids currently holding a connection. */
    fun connectedIds(): Set<String> = connections.keys.toSet()

    /**
     * Opens [dev] through [driver] at [settings]. On any failure closes whatever was
     * half-opened, records the reason in [lastError], and throws [SerialException] with a
     * stable code. The id is held in [connecting] for the duration of the open and always
     * released in the finally; a connect for an id that is already held fails instead.
     */
    fun connect(dev: UsbDevice, driver: UsbSerialDriver?, settings: SerialSettings) {
        val id = dev.deviceId.toString()

        // Returns Nothing, so it can sit on the right of an elvis or end a catch block.
        fun fail(code: String, message: String): Nothing {
            lastError[id] = message
            log.add("SERIAL_ERROR", mapOf("deviceId" to id, "code" to code, "message" to message))
            throw SerialException(code, message)
        }

        if (usbManager == null) fail("USB_UNAVAILABLE", "UsbManager unavailable on this device.")
        if (connections.containsKey(id)) fail("ALREADY_CONNECTED", "Already connected.")
        // A device that no serial driver recognizes is never opened.
        if (driver == null) {
            fail(
                "DRIVER_NOT_FOUND",
                "No USB serial driver matches VID ${NativeLog.hex4(dev.vendorId)} PID ${NativeLog.hex4(dev.productId)}. " +
                    "This device is not opened."
            )
        }
        if (!usbManager.hasPermission(dev)) {
            fail("PERMISSION_REQUIRED", "USB permission not granted — request it first.")
        }

        val driverFamily = SerialDeviceInfo.driverFamily(driver)
        // Only marked as connecting after the precondition checks pass, so those early failures
        // never appear in isConnecting.
        if (!connecting.add(id)) fail("ALREADY_CONNECTED", "A connect for this device is already in progress.")
        try {
            // Checked again while the id is held, in case a connect finished since the check above.
            if (connections.containsKey(id)) fail("ALREADY_CONNECTED", "Already connected.")
            val usb = usbManager.openDevice(dev)
                ?: fail("OPEN_DEVICE_FAILED", "Android could not open the USB device (openDevice returned null).")

            // Only the first port of a multi-port driver is ever used.
            val port = driver.ports.firstOrNull()
                ?: run {
                    // fail() throws, so the USB connection must be closed here first.
                    usb.close()
                    fail("NO_PORT", "The driver reports no serial port.")
                }

            try {
                port.open(usb)
            } catch (e: Exception) {
                usb.close()
                fail("PORT_OPEN_FAILED", "Serial port open failed: ${e.message}")
            }

            try {
                port.setParameters(settings.baudRate, settings.dataBits, settings.stopBits, settings.parity)
                applyFlow(port, settings.flowControl)
            } catch (e: Exception) {
                // The port close is wrapped so the USB connection still gets closed if it throws.
                runCatching { port.close() }
                usb.close()
                // applyFlow throws UnsupportedOperationException when the requested flow mode is
                // unavailable, which maps to CONFIG_UNSUPPORTED.
                val code = if (e is UnsupportedOperationException) "CONFIG_UNSUPPORTED" else "CONFIG_FAILED"
                fail(code, "Serial configuration rejected: ${e.message}")
            }

            val stats = Stats()
            stats.connectedAt = NativeLog.isoNow()
            val conn = Connection(dev, driverFamily, usb, port, io = null, settings = settings, stats = stats)
            // The connection is registered before the read loop starts, so a run error raised
            // right after start passes the identity check in onRunError and tears it down.
            connections[id] = conn
            lastError.remove(id)   // a fresh successful connect clears any earlier connect-failure reason
            wasConnected += id     // this device has now been connected at least once (idempotent)

            val ioManager = SerialInputOutputManager(port, ioListener(id, conn))
            ioManager.start()
            // Stored only after start; close() tolerates io still being null.
            conn.io = ioManager

            log.add(
                "SERIAL_OPENED",
                mapOf(
                    "deviceId" to id,
                    "vendorId" to NativeLog.hex4(dev.vendorId),
                    "productId" to NativeLog.hex4(dev.productId),
                    "driver" to driverFamily,
                    "config" to settings.label,
                )
            )
        } finally {
            connecting.remove(id)
        }
    }

    /** Closes and forgets the connection for [id] (no-op if absent), notifying the
     *  listener of an expected disconnect with [reason]. */
    fun disconnect(id: String, reason: String = "Disconnected by user") {
        // Removing first means only one of disconnect, onDetached and onRunError wins the
        // connection; the others find nothing and return without closing or notifying twice.
        val conn = connections.remove(id) ?: return
        close(conn)
        log.add("SERIAL_CLOSED", mapOf("deviceId" to id, "reason" to reason))
        listener.onDisconnected(id, expected = true, reason = reason)
    }

    /** Closes every open connection. */
    fun disconnectAll() {
        // The keys are copied first because disconnect removes entries while iterating.
        connections.keys.toList().forEach { disconnect(it, "App closed") }
    }

    /** Called when a USB device is physically detached: tears its connection down as a
     *  failure — the registry is updated first, then the disconnect event is raised. */
    fun onDetached(dev: UsbDevice) {
        val id = dev.deviceId.toString()
        // Same removal race as disconnect: a detach after a user disconnect or run error is a
        // no-op.
        val conn = connections.remove(id) ?: return
        close(conn)
        log.add("SERIAL_CLOSED", mapOf("deviceId" to id, "reason" to "USB device detached"))
        listener.onDisconnected(id, expected = false, reason = "CONNECTION LOST — the USB device was detached.")
    }

    /**
     * Writes [bytes] (raw, with any termination already applied). Returns bytes written.
     * The bytes are checked by [policy] before they touch the port.
     */
    fun write(id: String, bytes: ByteArray): Int {
        val conn = connections[id] ?: throw IllegalStateException("Not connected.")
        policy.checkTx(bytes)
        // TX bytes are counted only after the write returns; a throwing write adds nothing to
        // txBytes.
        conn.port.write(bytes, conn.settings.writeTimeoutMs)
        conn.stats.txBytes += bytes.size
        log.add("SERIAL_TX", mapOf("deviceId" to id, "bytes" to bytes.size))
        return bytes.size
    }

    /** Applies new port settings to an open connection (re-config without reopening). */
    fun setSettings(id: String, settings: SerialSettings) {
        val conn = connections[id] ?: throw IllegalStateException("Not connected.")
        conn.port.setParameters(settings.baudRate, settings.dataBits, settings.stopBits, settings.parity)
        applyFlow(conn.port, settings.flowControl)
        // Stored settings change only after the port accepted both the parameters and the flow
        // mode.
        conn.settings = settings
        log.add("SERIAL_CONFIG", mapOf("deviceId" to id, "config" to settings.label))
    }

    /**
     * Current state of the RS-232 status lines as the driver reports them
     * (null ⇒ this driver family doesn't expose the line). Read-only.
     */
    fun controlLines(id: String): Map<String, Boolean?> {
        val port = connections[id]?.port ?: throw IllegalStateException("Not connected.")
        // Any exception from the driver is reported as null rather than failing the whole
        // snapshot.
        fun line(read: () -> Boolean): Boolean? = try {
            read()
        } catch (e: Exception) {
            null   // this driver family doesn't expose the line
        }
        return mapOf(
            "cts" to line { port.cts },
            "dsr" to line { port.dsr },
            "cd" to line { port.cd },
            "ri" to line { port.ri },
            "dtr" to line { port.dtr },
            "rts" to line { port.rts },
        )
    }

    /**
     * Drives the DTR/RTS control lines of an open connection. A non-null dtr/rts is
     * checked by [policy] with [purpose] before any line is moved; a null value leaves
     * that line untouched.
     */
    fun setControlLines(id: String, dtr: Boolean?, rts: Boolean?, purpose: String = "USER") {
        val port = connections[id]?.port ?: throw IllegalStateException("Not connected.")
        // Both checks run before either line is set, so a check that throws leaves both lines
        // unchanged.
        if (dtr != null) policy.checkControlLines(purpose)
        if (rts != null) policy.checkControlLines(purpose)
        dtr?.let { port.dtr = it }
        rts?.let { port.rts = it }
        log.add("SERIAL_CONTROL_LINES", mapOf("deviceId" to id, "dtr" to dtr, "rts" to rts))
    }

    /** Snapshot for serialStatus. */
    fun status(id: String): Map<String, Any?> {
        // For an unknown id the counters read 0, but a recorded lastError is still reported.
        val conn = connections[id]
        return mapOf(
            "deviceOpened" to (conn != null),
            "portOpened" to (conn?.port?.isOpen == true),
            "rxActive" to (conn?.io?.state == SerialInputOutputManager.State.RUNNING),
            "rxBytes" to (conn?.stats?.rxBytes ?: 0L),
            "txBytes" to (conn?.stats?.txBytes ?: 0L),
            "errors" to (conn?.stats?.errors ?: 0L),
            "connectedAt" to conn?.stats?.connectedAt,
            "config" to conn?.settings?.label,
            "driver" to conn?.driverFamily,
            "lastError" to lastError[id],
        )
    }

    private fun ioListener(id: String, conn: Connection): SerialInputOutputManager.Listener =
        object : SerialInputOutputManager.Listener {
            override fun onNewData(data: ByteArray) {
                conn.stats.rxBytes += data.size
                rxTap?.invoke(id, data)
                listener.onData(id, data)
                // SERIAL_RX batches byte counts into at most one log entry per device
                // per second instead of one per received chunk.
                val now = System.currentTimeMillis()
                // Example: chunks of 64 bytes at 0 ms, 400 ms and 1100 ms give one entry of 64 at
                // 0 ms and one of 128 at 1100 ms. Bytes received after the last entry stay pending
                // until a later chunk arrives outside the window.
                rxLogPending.merge(id, data.size.toLong()) { a, b -> a + b }
                // With no previous entry the time counts as 0, so the first chunk for a device is
                // always logged.
                if (now - (rxLogAt[id] ?: 0L) >= 1000L) {
                    rxLogAt[id] = now
                    log.add("SERIAL_RX", mapOf("deviceId" to id, "bytes" to rxLogPending.remove(id)))
                }
            }

            override fun onRunError(e: Exception) {
                // A run error for a connection that is no longer registered comes from
                // our own teardown, not from the link.
                if (connections[id] !== conn) return
                errorTap?.invoke(id, e)
                // The read loop is dead on any run error: tear the session down here so
                // a dead loop doesn't look like a live connection.
                connections.remove(id)
                conn.stats.errors++
                val message = "CONNECTION LOST — ${e.message ?: "serial I/O stopped"}"
                lastError[id] = message
                close(conn)
                log.add(
                    "SERIAL_ERROR",
                    mapOf("deviceId" to id, "message" to (e.message ?: e.javaClass.simpleName))
                )
                // onError is raised before onDisconnected, both after the registry and lastError
                // are updated.
                listener.onError(id, "CONNECTION_LOST", message, true)
                // Unexpected teardown after the registry was updated → failure event.
                listener.onDisconnected(id, expected = false, reason = message)
            }
        }

    // Per-device RX batching window for the SERIAL_RX log entries (see onNewData).
    private val rxLogPending = ConcurrentHashMap<String, Long>()
    private val rxLogAt = ConcurrentHashMap<String, Long>()

    /**
     * Callers always remove the connection from the registry before calling this, so any run error
     * the stopped read loop raises fails the identity check in onRunError and is ignored. Each
     * step is wrapped separately so a failing stop or port close still lets the USB connection
     * close.
     */
    private fun close(conn: Connection) {
        val io = conn.io
        conn.io = null
        io?.let { runCatching { it.stop() } }
        runCatching { conn.port.close() }
        runCatching { conn.usb.close() }
    }

    private fun applyFlow(p: UsbSerialPort, flow: String) {
        val supported = p.supportedFlowControl
        // XON_XOFF prefers the driver-handled mode and falls back to XON_XOFF_INLINE; any
        // unrecognised string means NONE.
        val wanted = when (flow) {
            "RTS_CTS" -> UsbSerialPort.FlowControl.RTS_CTS.takeIf { it in supported }
            "XON_XOFF" -> UsbSerialPort.FlowControl.XON_XOFF.takeIf { it in supported }
                ?: UsbSerialPort.FlowControl.XON_XOFF_INLINE.takeIf { it in supported }
            else -> UsbSerialPort.FlowControl.NONE
        }
        // Null means the requested mode is in neither supported set.
        if (wanted == null) {
            throw UnsupportedOperationException("This adapter/driver does not support $flow flow control.")
        }
        // Asking for NONE when the port is already at NONE skips the setter entirely.
        if (wanted == UsbSerialPort.FlowControl.NONE && p.flowControl == UsbSerialPort.FlowControl.NONE) return
        p.flowControl = wanted
    }

    /** Names of the flow-control modes this port/driver supports. Empty if not connected. */
    fun supportedFlowControls(id: String): List<String> =
        connections[id]?.port?.supportedFlowControl?.map { it.name } ?: emptyList()
}
