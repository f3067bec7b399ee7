package com.elrivo.acnc

/** A failure with a stable [code] that the bridge reports to the page as { ok: false, code, message }. */
class SerialException(val code: String, message: String) : Exception(message)
