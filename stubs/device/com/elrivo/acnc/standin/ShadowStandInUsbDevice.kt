/*
 * Stand-in for the system's USB device naming (not rebuilt, only played for the tests): a device
 * id follows from its /dev/bus/usb/BBB/DDD name as bus * 1000 + device, so devices differ.
 */
package com.elrivo.acnc.standin

import android.hardware.usb.UsbDevice
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UsbDevice::class)
class ShadowStandInUsbDevice {
    companion object {
        @JvmStatic
        @Implementation
        fun getDeviceId(name: String): Int {
            val parts = name.split('/').takeLast(2).map { it.toIntOrNull() ?: 0 }
            return parts[0] * 1000 + parts[1]
        }
    }
}
