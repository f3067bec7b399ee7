package com.elrivo.acnc

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native structured log. Every event is a JSON object kept in a
 * bounded ring and mirrored to logcat under the "ACNC" tag.
 *
 * The caller supplies the fields; this class only timestamps and stores
 * them.
 */
class NativeLog(private val capacity: Int = 500) {
    private val entries = ArrayDeque<JSONObject>()

    @Synchronized
    fun add(event: String, fields: Map<String, Any?> = emptyMap()) {
        val entry = JSONObject()
            .put("timestamp", isoNow())
            .put("event", event)
        for ((key, value) in fields) {
            // Null values are stored as JSONObject.NULL so the key still appears; a field named
            // "timestamp" or "event" replaces the value set above.
            entry.put(key, value ?: JSONObject.NULL)
        }
        entries.addLast(entry)
        // Trims from the oldest end, so the ring keeps only the newest `capacity` events; a
        // capacity of 0 keeps nothing.
        while (entries.size > capacity) entries.removeFirst()
        Log.i(TAG, entry.toString())
    }

    /** Snapshot of the ring, oldest first. */
    @Synchronized
    fun toJson(): JSONArray {
        val arr = JSONArray()
        entries.forEach { arr.put(it) }
        return arr
    }

    companion object {
        private const val TAG = "ACNC"

        fun isoNow(): String {
            // A new formatter is made on every call because SimpleDateFormat is not thread-safe
            // and this companion function can be called from any thread.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            return fmt.format(Date())
        }

        /**
         * hex4(0x1A) gives "001A"; values above 0xFFFF print more than four digits.
         */
        fun hex4(v: Int): String = String.format("%04X", v)
    }
}
