/*
 * Runs the web UI inside a WebView and connects it to USB, permission, serial and discovery
 * managers. Page requests for the app host are answered from bundled assets, and other links leave
 * the app. Native events (attach, detach, permission results, serial data, errors) become JSON
 * payloads sent to the page through NativeEvents, while the page calls into native code through
 * the ACNCNative bridge object. The managers are created in layers inside onCreate and only
 * started once every field is assigned. onDestroy stops them in roughly the reverse order.
 */
package com.elrivo.acnc

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.io.File
import org.json.JSONObject

/**
 * Hosts the bundled web UI in a WebView served through [WebViewAssetLoader] and wires the
 * native USB, permission, serial and discovery managers to it via the `ACNCNative` bridge.
 */
class MainActivity : Activity() {

    /**
     * Built on first use from shouldInterceptRequest. Only https URLs on APP_HOST under /assets/
     * are mapped to files in the APK's assets folder, so START_URL resolves to
     * assets/acnc/index.html.
     */
    private val assetLoader: WebViewAssetLoader by lazy {
        WebViewAssetLoader.Builder()
            .setDomain(APP_HOST)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
    }

    private lateinit var webView: WebView
    private lateinit var log: NativeLog
    private lateinit var usb: UsbDeviceManager
    private lateinit var permissions: UsbPermissionManager
    private lateinit var serial: SerialManager
    private lateinit var discovery: SerialDiscoveryManager
    private lateinit var events: NativeEvents
    private lateinit var bridge: AcncJavascriptBridge

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        setContentView(webView)

        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        // Local files and content providers are closed to the page, so asset serving goes only
        // through the loader.
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
        s.setSupportMultipleWindows(false)

        // Native managers. UsbDeviceManager → UsbPermissionManager → SerialManager;
        // NativeEvents pushes native→WebView callbacks; SerialDiscoveryManager sits above
        // them. The JS bridge is constructed last so it can reach discovery.
        log = NativeLog()
        // Must exist before the managers, because their callbacks emit through it.
        events = NativeEvents(webView)
        // The callbacks use bridge, permissions, discovery and serial, which are assigned further
        // down. They work only because callbacks cannot fire before usb.start() runs near the end
        // of onCreate.
        usb = UsbDeviceManager(
            this,
            log,
            onAttached = { device ->
                events.emit(NativeEvents.Callback.USB_DEVICE_ATTACHED, JSONObject().put("device", bridge.describe(device)))
            },
            onDetached = { device ->
                permissions.onDeviceRemoved(device)
                discovery.onDeviceDetached(device)
                serial.onDetached(device)
                events.emit(NativeEvents.Callback.USB_DEVICE_DETACHED, JSONObject().put("deviceId", device.deviceId.toString()).put("device", bridge.describe(device)))
            },
        )
        permissions = UsbPermissionManager(
            this,
            usb.usbManager,
            log,
            onResult = { id, result, device ->
                val payload = JSONObject().put("deviceId", id).put("result", result)
                device?.let { payload.put("device", bridge.describe(it)) }
                events.emit(if (result == "GRANTED") NativeEvents.Callback.PERMISSION_GRANTED else NativeEvents.Callback.PERMISSION_DENIED, payload)
            },
        )
        serial = SerialManager(
            usb.usbManager,
            log,
            listener = object : SerialManager.Listener {
                override fun onData(deviceId: String, data: ByteArray) {
                    events.emit(
                        NativeEvents.Callback.SERIAL_DATA,
                        JSONObject()
                            .put("deviceId", deviceId)
                            .put("length", data.size)
                            .put("timestamp", NativeLog.isoNow())
                            .put("data", Base64.encodeToString(data, Base64.NO_WRAP)),
                    )
                }

                override fun onDisconnected(deviceId: String, expected: Boolean, reason: String) {
                    events.emit(
                        NativeEvents.Callback.SERIAL_DISCONNECTED,
                        JSONObject().put("deviceId", deviceId).put("expected", expected).put("reason", reason),
                    )
                }

                override fun onError(deviceId: String, code: String, message: String, fatal: Boolean) {
                    events.emit(
                        NativeEvents.Callback.SERIAL_ERROR,
                        JSONObject()
                            .put("deviceId", deviceId)
                            .put("code", code)
                            .put("message", message)
                            .put("fatal", fatal),
                    )
                }
            },
        )
        discovery = SerialDiscoveryManager(usb, serial, log) { cb, payload -> events.emit(cb, payload) }
        // A null versionName or any lookup failure both yield "unknown".
        val version = try { packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown" } catch (e: Exception) { "unknown" }
        val downloadSaver = DownloadSaver(this)
        // Only a path under the app's internal files directory; File does not create it here.
        val mapsDir = File(filesDir, "initiation-maps")
        // Permissions, serial and discovery are passed as lambdas, so the bridge reads the current
        // field each time instead of a copy taken at construction.
        bridge = AcncJavascriptBridge(
            usb,
            { permissions },
            { serial },
            downloadSaver,
            log,
            events,
            version,
            { discovery },
            InitiationMapStore(mapsDir),
        )
        // The page reaches these native methods as window.ACNCNative.
        webView.addJavascriptInterface(bridge, "ACNCNative")

        webView.webViewClient = object : WebViewClient() {
            // Returns null for anything the loader does not match, letting the WebView fetch it
            // normally.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assetLoader.shouldInterceptRequest(request.url)

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Keep the app's own host in-WebView; open anything else externally.
                val url = request.url
                return if (url.scheme == "https" && url.host == APP_HOST) {
                    false
                } else {
                    openExternally(url)
                    // Returns true even when openExternally ignores the scheme, so links such as
                    // file: or intent: go nowhere.
                    true
                }
            }
        }

        // Started only after every manager and the bridge are assigned, since their callbacks
        // reach across all of them.
        usb.start()
        permissions.start()
        log.add("APP_STARTED", mapOf("usbHostFeature" to usb.usbHostFeature, "usbManager" to (usb.usbManager != null), "devices" to usb.devices().size))

        // A fresh launch loads the start page, and a recreation restores the WebView history saved
        // in onSaveInstanceState.
        if (savedInstanceState == null) {
            webView.loadUrl(START_URL)
        } else {
            webView.restoreState(savedInstanceState)
        }
        // The launching intent can itself be a USB attach.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Surface an attach intent to the USB manager.
     */
    private fun handleIntent(intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            usb.onAttachIntent(intent)
        }
    }

    private fun openExternally(url: Uri) {
        // Other schemes are dropped without action.
        if (url.scheme in setOf("https", "http", "mailto")) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: ActivityNotFoundException) {
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onDestroy() {
        // Discovery is stopped before the serial ports it uses are closed, and the WebView is
        // destroyed only after no manager can emit to it.
        discovery.stop()
        serial.disconnectAll() // release every open port
        permissions.stop()
        usb.stop()
        webView.destroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back moves through web history first and leaves the activity only when none remains.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        /**
         * The default domain that WebViewAssetLoader serves, and the host shouldOverrideUrlLoading
         * keeps in-app.
         */
        const val APP_HOST = "appassets.androidplatform.net"
        const val START_URL = "https://$APP_HOST/assets/acnc/index.html"
    }
}
