/*
 * Wraps UsbManager to list attached devices, check permission and probe for a usb-serial driver,
 * and turns attach and detach broadcasts into callbacks. start registers the receiver and stop
 * unregisters it. Attaches arriving by broadcast or by a launching intent through onAttachIntent
 * both go through handleAttached, which drops a repeat of the last device id, probes, logs and
 * then calls onAttached. Detaches are logged and passed to onDetached without any filtering.
 */
package com.elrivo.acnc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber

/**
 * Discovers USB devices and receives attach/detach broadcasts.
 */
class UsbDeviceManager(
  private val context: Context,
  private val log: NativeLog,
  private val onAttached: (UsbDevice) -> Unit,
  private val onDetached: (UsbDevice) -> Unit,
) {
  val usbManager: UsbManager? = context.getSystemService(Context.USB_SERVICE) as? UsbManager
  private val prober: UsbSerialProber = UsbSerialProber.getDefaultProber()

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
      val dev = intent.extractDevice() ?: return
      when (intent.action) {
        UsbManager.ACTION_USB_DEVICE_DETACHED -> {
          log.add("USB_DEVICE_DETACHED", mapOf("deviceId" to dev.deviceId, "vendorId" to NativeLog.hex4(dev.vendorId), "productId" to NativeLog.hex4(dev.productId)))
          onDetached(dev)
        }
        UsbManager.ACTION_USB_DEVICE_ATTACHED -> handleAttached(dev)
      }
    }
  }

  fun start() {
    val filter = IntentFilter().apply {
      addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
      addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The overload taking RECEIVER_NOT_EXPORTED exists from API 33; older releases take the
      // plain form.
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      context.registerReceiver(receiver, filter)
    }
  }

  fun stop() {
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
    // calling stop before start, or twice, does nothing.
    try { context.unregisterReceiver(receiver) } catch (_: IllegalArgumentException) {}
  }

  fun onAttachIntent(intent: Intent) {
    val dev = intent.extractDevice() ?: return
    handleAttached(dev)
  }

  /** Ignores a repeated ATTACHED event for the same device id. */
  private var lastAttached: Int = -1
  /**
   * Only the latest id is remembered, so attaches of ids 5, 5, 7, 5 reach onAttached three times.
   */
  private fun handleAttached(dev: UsbDevice) {
    if (dev.deviceId == lastAttached) return
    lastAttached = dev.deviceId
    val driver = probe(dev)
    log.add("USB_DEVICE_ATTACHED", mapOf(
      "deviceId" to dev.deviceId,
      "vendorId" to NativeLog.hex4(dev.vendorId),
      "productId" to NativeLog.hex4(dev.productId),
      "driver" to (SerialDeviceInfo.driverFamily(driver) ?: "none"),
    ))
    onAttached(dev)
  }

  /**
   * An absent UsbManager yields an empty list; find compares ids as decimal strings.
   */
  fun devices(): List<UsbDevice> = usbManager?.deviceList?.values?.sortedBy { it.deviceId } ?: emptyList()

  fun find(id: String): UsbDevice? = devices().firstOrNull { it.deviceId.toString() == id }

  /**
   * Any exception from the prober is reported as null, the same as no matching driver.
   */
  fun probe(dev: UsbDevice): UsbSerialDriver? = try {
    prober.probeDevice(dev)
  } catch (_: Exception) {
    null
  }

  fun hasPermission(dev: UsbDevice): Boolean = usbManager?.hasPermission(dev) == true

  @Suppress("DEPRECATION")
  private fun Intent.extractDevice(): UsbDevice? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
    } else {
      getParcelableExtra(UsbManager.EXTRA_DEVICE)
    }

  val usbHostFeature: Boolean
    get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
}
