package com.elrivo.acnc

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject

/**
 * Pushes native→WebView callbacks to the matching function on `window.ACNCNativeEvents`,
 * if the page has defined it. May be called from any thread — the script is posted onto
 * the main looper before touching the WebView.
 */
class NativeEvents(private val webView: WebView) {

    /**
     * Each js name must match a function defined on window.ACNCNativeEvents. A missing function
     * drops the event without error.
     */
    enum class Callback(val js: String) {
        USB_DEVICE_ATTACHED("onUsbDeviceAttached"),
        USB_DEVICE_DETACHED("onUsbDeviceDetached"),
        PERMISSION_GRANTED("onPermissionGranted"),
        PERMISSION_DENIED("onPermissionDenied"),
        SERIAL_CONNECTED("onSerialConnected"),
        SERIAL_DISCONNECTED("onSerialDisconnected"),
        SERIAL_DATA("onSerialData"),
        SERIAL_ERROR("onSerialError"),
        DISCOVERY_STARTED("onDiscoveryStarted"),
        DISCOVERY_PROGRESS("onDiscoveryProgress"),
        DISCOVERY_CANDIDATE_COMPLETED("onDiscoveryCandidateCompleted"),
        DISCOVERY_BEST_CANDIDATE_CHANGED("onDiscoveryBestCandidateChanged"),
        DISCOVERY_COMPLETED("onDiscoveryCompleted"),
        DISCOVERY_STOPPED("onDiscoveryStopped"),
        DISCOVERY_ERROR("onDiscoveryError"),
        DISCOVERY_LOG("onDiscoveryLog"),
        DISCOVERY_DATA("onDiscoveryData")
    }

    private val main = Handler(Looper.getMainLooper())

    fun emit(callback: Callback, payload: JSONObject) {
        // JSONObject.quote() yields a correctly-escaped JS string literal of the payload.
        val literal = JSONObject.quote(payload.toString())
        val js =
            "(function(){var e=window.ACNCNativeEvents;" +
                "if(e&&typeof e.${callback.js}==='function'){e.${callback.js}($literal);}})()"
        // evaluateJavascript must run on the main thread; the result is discarded.
        main.post { webView.evaluateJavascript(js, null) }
    }
}
