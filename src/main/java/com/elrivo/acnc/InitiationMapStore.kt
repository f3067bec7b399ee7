package com.elrivo.acnc

import java.io.File
import org.json.JSONObject

/** Saved Initiation Maps: one JSON file per map in [dir], holding its id, name, save time and the map. */
class InitiationMapStore(private val dir: File) {

    /** Returns the new map's id. */
    @Synchronized
    fun save(name: String, map: JSONObject): String {
        dir.mkdirs()
        val id = ((ids().maxOrNull() ?: 0L) + 1).toString()
        val entry = JSONObject().put("id", id).put("name", name).put("savedAt", NativeLog.isoNow()).put("map", map)
        File(dir, "$id.json").writeText(entry.toString())
        return id
    }

    /** The map saved under [id]; an unknown id throws. */
    @Synchronized
    fun load(id: String): JSONObject {
        val file = files().firstOrNull { it.name == "$id.json" }
            ?: throw IllegalArgumentException("No Initiation Map with id $id.")
        return JSONObject(file.readText()).getJSONObject("map")
    }

    /** One summary (id, name, savedAt) per saved map, oldest first. */
    @Synchronized
    fun list(): List<JSONObject> = ids().sorted()
        .map { JSONObject(File(dir, "$it.json").readText()) }
        .map { JSONObject().put("id", it.getString("id")).put("name", it.optString("name")).put("savedAt", it.optString("savedAt")) }

    private fun files(): List<File> = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }?.toList() ?: emptyList()

    /** Ids count up from 1, so their order is the order of saving. */
    private fun ids(): List<Long> = files().mapNotNull { it.name.removeSuffix(".json").toLongOrNull() }
}
