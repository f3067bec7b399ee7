package com.elrivo.acnc

/** Why a discovery candidate produced no usable capture (NONE when it did). */
enum class DiscoveryFault { NONE, NO_RX, USB_TRANSPORT, CONFIG_UNSUPPORTED, DEVICE_REMOVED }
