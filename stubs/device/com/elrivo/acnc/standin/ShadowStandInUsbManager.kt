/*
 * Stand-in for the system's USB permission dialog (not rebuilt, only played for the tests): keeps
 * the PendingIntent that UsbManager.requestPermission gets, so StandIn can answer it.
 */
package com.elrivo.acnc.standin

import android.app.PendingIntent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class ShadowStandInUsbManager : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        StandIn.permissionRequests[device.deviceName] = pi
    }
}
