package com.elrivo.acnc

/** A read-only probe frame. */
class ReadOnlyProbe(
    val name: String,
    val kind: String,
    val bytes: ByteArray,
    val reference: String,
    val expectPrefix: ByteArray?,
    val group: String,
)
