package com.elrivo.acnc

import android.content.Intent
import android.hardware.usb.UsbManager
import com.elrivo.acnc.standin.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun startLoadsThePageRegistersTheBridgeAndLogsAppStarted() {
        start()
        assertEquals(MainActivity.START_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(bridge.isAvailable())
        assertTrue("APP_STARTED" in logEvents())
    }
}
