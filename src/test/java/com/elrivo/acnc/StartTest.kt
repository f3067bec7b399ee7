package com.elrivo.acnc

import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import com.elrivo.acnc.standin.StandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    /**
     * A minimal main-frame GET, for feeding the WebView client's intercept and override hooks.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun startLoadsThePageRegistersTheBridgeAndLogsAppStarted() {
        start()
        assertEquals(MainActivity.START_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(bridge.isAvailable())
        assertTrue("APP_STARTED" in logEvents())
    }

    @Test
    fun theAssetLoaderServesThePageOnlyOnTheAppHost() {
        start()
        val client = shadowOf(webView).webViewClient
        // The start URL on the app host is served from assets as HTML.
        val page = client.shouldInterceptRequest(webView, request(MainActivity.START_URL))!!
        assertEquals("text/html", page.mimeType)
        val html = page.data.readBytes().decodeToString()
        assertTrue(html.contains("ACNCNativeEvents"))
        // The page must name each native callback that NativeEvents defines.
        NativeEvents.Callback.values().forEach { assertTrue(it.js, html.contains(it.js)) }
        // The same path on another host is not served, as the loader answers only https on its own
        // domain.
        assertNull(client.shouldInterceptRequest(webView, request("https://example.com/assets/acnc/index.html")))
    }

    @Test
    fun aUsbAttachLaunchIntentIsHandled() {
        // The device is listed before start, without permission, so the launch intent refers to a
        // known device.
        shadowOf(activityUsbManager()).addOrUpdateUsbDevice(device, false)
        start(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        assertEquals(id, events("onUsbDeviceAttached").single().getJSONObject("device").getString("id"))
        assertTrue("USB_DEVICE_ATTACHED" in logEvents())
    }

    private fun activityUsbManager() =
        org.robolectric.RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)

    @Test
    fun platformHostStatusAndDeviceListings() {
        // A HID device at address 7 sits next to the serial one, and neither is permitted.
        val hid = StandIn.device(address = 7, vendorId = 0x046D, serial = false)
        startWithDevice(permitted = false)
        StandIn.attach(activity, hid, null, permitted = false)
        idle()
        assertEquals("android", call { bridge.getPlatform() }.getString("platform"))
        val host = call { bridge.getUsbHostStatus() }
        // Both devices count as attached, but only the one with CDC interfaces counts as serial.
        assertEquals(2, host.getInt("attachedDevices"))
        assertEquals(1, host.getInt("serialDevices"))
        val all = call { bridge.listUsbDevices() }.getJSONArray("devices")
        // The listing puts the serial device first, then the HID one.
        assertEquals(listOf(id, hid.deviceId.toString()), (0 until 2).map { all.getJSONObject(it).getString("id") })
        assertEquals("USB_HID", all.getJSONObject(1).getString("category"))
        val serial = call { bridge.listSerialDevices() }.getJSONArray("devices")
        assertEquals(1, serial.length())
        val info = call { bridge.getDeviceInfo(id) }.getJSONObject("device")
        // The CDC control and data interfaces make it CDC_ACM. Without permission, its state is
        // PERMISSION_REQUIRED.
        assertEquals("CDC_ACM", info.getString("driverFamily"))
        assertEquals("PERMISSION_REQUIRED", info.getString("state"))
        assertEquals("USB_SERIAL", info.getString("category"))
        assertEquals("NO_DEVICE", call { bridge.getDeviceInfo("42") }.getString("code"))
    }

    @Test
    fun attachAndDetachBroadcastsReachThePage() {
        startWithDevice()
        assertEquals(id, events("onUsbDeviceAttached").single().getJSONObject("device").getString("id"))
        StandIn.detach(activity, device)
        idle()
        assertEquals(id, events("onUsbDeviceDetached").single().getString("deviceId"))
        assertEquals(0, call { bridge.listUsbDevices() }.getJSONArray("devices").length())
    }

    @Test
    fun permissionIsRequestedThenGrantedDeniedOrLostWithTheDevice() {
        startWithDevice(permitted = false)
        assertEquals("REQUESTED", call { bridge.requestUsbPermission(id) }.getString("result"))
        // Answering removes the kept request and sends the intent back with the granted flag.
        StandIn.answerPermission(activity, device, granted = false)
        assertEquals("DENIED", events("onPermissionDenied").single().getString("result"))
        call { bridge.requestUsbPermission(id) }
        StandIn.answerPermission(activity, device, granted = true)
        assertEquals(id, events("onPermissionGranted").single().getString("deviceId"))
        // After a grant the manager lists the device as permitted, so asking again returns GRANTED
        // at once.
        assertEquals("GRANTED", call { bridge.requestUsbPermission(id) }.getString("result"))

        val other = StandIn.device(address = 3)
        // A second device is unplugged while its request is still open, and the page then gets a
        // denial with result DEVICE_REMOVED.
        StandIn.attach(activity, other, null, permitted = false)
        call { bridge.requestUsbPermission(other.deviceId.toString()) }
        StandIn.detach(activity, other)
        idle()
        assertEquals("DEVICE_REMOVED", events("onPermissionDenied").last().getString("result"))
        assertTrue("USB_PERMISSION_DEVICE_REMOVED" in logEvents())
    }

    @Test
    fun linksStayOrOpenOutsideAndBackWalksTheHistory() {
        start()
        val client = shadowOf(webView).webViewClient
        val app = shadowOf(activity)
        // Pages on the app host stay in the WebView (false), while other https and mailto links go
        // to an outside activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://${MainActivity.APP_HOST}/assets/acnc/x.html")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/manual")))
        assertEquals(Uri.parse("https://example.com/manual"), app.nextStartedActivity.data)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:support@example.com")))
        assertEquals("mailto", app.nextStartedActivity.data!!.scheme)
        // javascript: and file: links are consumed but start nothing, as the null next activity
        // after them shows.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("javascript:alert(1)")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("file:///etc/passwd")))
        assertNull(app.nextStartedActivity)

        // With two history entries, the first back returns to the start page. The second back,
        // with no history left, finishes the activity.
        shadowOf(webView).pushEntryToHistory(MainActivity.START_URL)
        shadowOf(webView).pushEntryToHistory("https://${MainActivity.APP_HOST}/assets/acnc/second.html")
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(MainActivity.START_URL, webView.url)
        assertFalse(activity.isFinishing)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stateIsSavedAndRestored() {
        start()
        shadowOf(webView).pushEntryToHistory(MainActivity.START_URL)
        shadowOf(webView).pushEntryToHistory("https://${MainActivity.APP_HOST}/assets/acnc/second.html")
        // Recreating the activity keeps the current page and its back history.
        controller.recreate()
        assertEquals("https://${MainActivity.APP_HOST}/assets/acnc/second.html", webView.url)
        assertTrue(webView.canGoBack())
    }

    @Test
    fun saveFileWritesTheBytesAndLogsAreListed() {
        start()
        val bytes = "log line\n".toByteArray()
        // The bytes go in as unwrapped Base64, and the returned path points at the written file.
        val path = call { bridge.saveFile("acnc-log.txt", "text/plain", Base64.encodeToString(bytes, Base64.NO_WRAP)) }.getString("path")
        assertTrue(path.endsWith("acnc-log.txt"))
        assertEquals("log line\n", File(path).readText())
        // Saving a file adds no log event of its own.
        assertEquals(listOf("APP_STARTED"), logEvents())
    }
}
