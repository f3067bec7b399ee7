/*
 * Asks the user for USB device permission and reports each outcome through the onResult callback.
 * start registers the broadcast receiver that gets the system's reply, so it must run before
 * request, and stop unregisters it. request records the device id in pending and fires the
 * permission prompt. Either the receiver or onDeviceRemoved later clears that entry.
 */
package com.elrivo.acnc

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

/**
 * USB 디바이스 권한 요청 라이프사이클.
 *
 * 권한 요청 → 응답 → 정리 까지를 캡슐화한다.
 * 외부에서는 [request] 와 [onDeviceRemoved] 두 entry point 를 호출하고,
 * 결과는 [onResult] 콜백으로 전달된다.
 */
class UsbPermissionManager(
    private val context: Context,
    private val usbManager: UsbManager?,
    private val log: NativeLog,
    private val onResult: (deviceId: String, state: String, device: UsbDevice?) -> Unit,
) {
    /**
     * Ids of devices whose permission reply has not arrived yet. Callers and the receiver both
     * touch it, so every access locks on the set.
     */
    private val pending = mutableSetOf<String>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != ACTION) return
            val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            }
            // The id comes from the system-filled device extra, falling back to the EXTRA_ID that
            // request put in the intent. A broadcast carrying neither id is ignored.
            val id = device?.deviceId?.toString()
                ?: intent.getStringExtra(EXTRA_ID)
                ?: return
            synchronized(pending) { pending.remove(id) }
            // A missing grant extra counts as DENIED.
            val state = if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) "GRANTED" else "DENIED"
            log.add("USB_PERMISSION_$state", mapOf("deviceId" to id))
            onResult(id, state, device)
        }
    }

    fun start() {
        val filter = IntentFilter(ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exporting the receiver keeps other apps from sending it this action.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
    }

    fun stop() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        // Swallowing it lets stop run before start or run twice.
        try { context.unregisterReceiver(receiver) } catch (_: IllegalArgumentException) {}
    }

    /**
     * @return "GRANTED" (이미 권한 있음) | "REQUESTED" (다이얼로그 발화).
     */
    fun request(dev: UsbDevice): String {
        val mgr = usbManager ?: throw IllegalStateException("UsbManager unavailable.")
        val id = dev.deviceId.toString()
        if (mgr.hasPermission(dev)) return "GRANTED"

        // On S and later the PendingIntent must be mutable so the system can add the device and
        // grant extras to it.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val intent = Intent(ACTION).setPackage(context.packageName).putExtra(EXTRA_ID, id)
        // The id is recorded before the prompt is fired, so a fast reply still finds its entry.
        synchronized(pending) { pending.add(id) }
        val pi = PendingIntent.getBroadcast(
            context,
            dev.deviceId,
            intent,
            flags,
        )
        mgr.requestPermission(dev, pi)
        log.add("USB_PERMISSION_REQUESTED", mapOf("deviceId" to id))
        return "REQUESTED"
    }

    /**
     * 디바이스가 분리돼 응답이 더 안 올 때 caller 가 호출.
     * pending set 에 있었다면 제거하고 DEVICE_REMOVED 콜백 발화.
     */
    fun onDeviceRemoved(dev: UsbDevice) {
        val id = dev.deviceId.toString()
        // remove returns true only while the reply is still outstanding. So DEVICE_REMOVED is
        // never reported after GRANTED or DENIED has already arrived.
        val stale = synchronized(pending) { pending.remove(id) }
        if (stale) {
            log.add("USB_PERMISSION_DEVICE_REMOVED", mapOf("deviceId" to id))
            onResult(id, "DEVICE_REMOVED", dev)
        }
    }

    companion object {
        private const val ACTION = "com.elrivo.acnc.USB_PERMISSION"
        private const val EXTRA_ID = "com.elrivo.acnc.DEVICE_ID"
    }
}
