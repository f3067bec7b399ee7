/*
 * Base class for the Robolectric tests here. start builds MainActivity; startWithDevice also
 * attaches the StandIn device wired to the current StandInController. The helpers call
 * AcncJavascriptBridge directly and parse the JSON string each call returns. Events meant for the
 * page are read back from the scripts that EventRecordingWebView records. A test must call start
 * or startWithDevice before any accessor that reads controller. tearDown closes the activity
 * unless close already has, then resets StandIn.
 */
package com.elrivo.acnc

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.elrivo.acnc.standin.StandIn
import com.elrivo.acnc.standin.StandInController
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow

/** Starts MainActivity as the app starts, with the stand-in adapter, and reads the page's side. */
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * The app's WebView is taken as the first child of the activity's content view.
     */
    val webView: WebView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val bridge: AcncJavascriptBridge get() = shadowOf(webView).getJavascriptInterface("ACNCNative") as AcncJavascriptBridge
    val device: UsbDevice = StandIn.device()
    val id: String get() = device.deviceId.toString()
    /**
     * This is a var so a test can give the controller another line coding before startWithDevice
     * attaches it.
     */
    var standIn = StandInController()

    fun start(intent: Intent? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Starts the app, then plugs the adapter in (already permitted when [permitted]). */
    fun startWithDevice(permitted: Boolean = true) {
        start()
        StandIn.attach(activity, device, standIn, permitted)
        idle()
    }

    fun connect(config: String = """{"baudRate":9600}""") {
        val r = call { bridge.connectSerial(id, config) }
        check(r.getBoolean("ok")) { r.toString() }
    }

    fun call(block: () -> String): JSONObject = JSONObject(block())

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Every event that reached window.ACNCNativeEvents as (callback name, payload). */
    fun events(): List<Pair<String, JSONObject>> {
        idle()
        // An event script contains "typeof e.NAME===" followed by a call e.NAME("..."), and
        // scripts without that pattern are skipped. The text between the call's opening
        // parenthesis and the closing tail is a JavaScript string literal; JSONTokener turns it
        // back into the JSON text, which is then parsed.
        return Shadow.extract<EventRecordingWebView>(webView).scripts.mapNotNull { js ->
            val name = Regex("typeof e\\.(\\w+)===").find(js)?.groupValues?.get(1) ?: return@mapNotNull null
            val literal = js.substringAfter("e.$name(").substringBeforeLast(");}})()")
            name to JSONObject(JSONTokener(literal).nextValue() as String)
        }
    }

    fun events(name: String): List<JSONObject> = events().filter { it.first == name }.map { it.second }

    /** Waits for the [n]th event [name] that matches [where], posted from a worker thread. */
    fun awaitEvent(name: String, timeoutMs: Long = 5000, n: Int = 1, where: (JSONObject) -> Boolean = { true }): JSONObject {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each poll goes through events(), which idles the main looper, so callbacks a worker
            // posted there are delivered before the next look.
            events(name).filter(where).getOrNull(n - 1)?.let { return it }
            if (System.currentTimeMillis() > end) fail("No $name event within $timeoutMs ms; got ${events().map { it.first }}")
            Thread.sleep(20)
        }
    }

    fun logEvents(): List<String> = call { bridge.getNativeLogs() }.getJSONArray("entries").let { a ->
        (0 until a.length()).map { a.getJSONObject(it).getString("event") }
    }

    private var closed = false

    /** Closes the activity as the system does when the person leaves it. */
    fun close() {
        controller.pause().stop().destroy()
        closed = true
    }

    @After
    fun tearDown() {
        // isInitialized covers a test that failed before start was reached.
        if (::controller.isInitialized && !closed) close()
        StandIn.reset()
    }
}
