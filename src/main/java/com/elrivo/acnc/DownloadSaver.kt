package com.elrivo.acnc

import android.content.Context
import android.os.Environment
import java.io.File

/** Writes files that the page hands over into the app's Downloads folder. */
class DownloadSaver(private val context: Context) {
    /** Returns the absolute path written; only the last part of [name] is used as the file name. */
    fun save(name: String, mime: String, bytes: ByteArray): String {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        dir.mkdirs()
        val file = File(dir, File(name).name)
        file.writeBytes(bytes)
        return file.absolutePath
    }
}
