/*
 * Stand-in for usb-serial-for-android (not served by the registries here): own code written from
 * this app's calls, only the members it uses.
 */
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

/** Read loop on its own thread: hands each chunk read from [port] to [listener]. */
class SerialInputOutputManager(private val port: UsbSerialPort, private val listener: Listener) {
    enum class State { STOPPED, RUNNING, STOPPING }

    interface Listener {
        fun onNewData(data: ByteArray)

        /** The loop ended on [e]; it is not called for a loop ended by [stop]. */
        fun onRunError(e: Exception)
    }

    @Volatile
    var state: State = State.STOPPED
        private set

    fun start() {
        check(state == State.STOPPED) { "Already started." }
        state = State.RUNNING
        Thread(::run, "usb-serial-io").apply { isDaemon = true }.start()
    }

    /** Asks the loop to end after the read in progress. */
    fun stop() {
        if (state == State.RUNNING) state = State.STOPPING
    }

    private fun run() {
        val buffer = ByteArray(4096)
        try {
            while (state == State.RUNNING) {
                val n = port.read(buffer, READ_TIMEOUT_MS)
                if (n > 0 && state == State.RUNNING) listener.onNewData(buffer.copyOf(n))
            }
        } catch (e: Exception) {
            if (state == State.RUNNING) listener.onRunError(e)
        } finally {
            state = State.STOPPED
        }
    }

    private companion object {
        const val READ_TIMEOUT_MS = 100
    }
}
