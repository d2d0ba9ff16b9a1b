/*
 * Keeps a list of Moment records in a JSON index file under the app's files directory, with one
 * .bin file per id holding the sealLocal output of its bytes. The list is loaded lazily into a
 * StateFlow on the first flow call and republished after each save, so observers see every change.
 * put, remove and clear lock on the object, and the index is rewritten whole each time.
 */
package com.peltara.app

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

object Vault {
  private val items = MutableStateFlow<List<Moment>?>(null)
  private fun dir(ctx: Context) = File(ctx.filesDir, "vault").apply { mkdirs() }
  private fun index(ctx: Context) = File(dir(ctx), "index.json")

  fun flow(ctx: Context): StateFlow<List<Moment>?> {
    // Null means not loaded yet, which differs from an empty vault, and the second check under the
    // lock lets only one caller load.
    if (items.value == null) synchronized(this) { if (items.value == null) items.value = load(ctx) }
    return items
  }

  /**
   * Any read or parse failure, such as a missing index or a missing field, yields an empty list.
   */
  private fun load(ctx: Context): List<Moment> = runCatching {
    val array = JSONArray(index(ctx).readText())
    (0 until array.length()).map { array.getJSONObject(it).let { obj ->
      Moment(obj.getString("id"), obj.getBoolean("mine"), obj.getString("kind"), obj.getLong("at")) } }
  }.getOrDefault(emptyList())

  private fun save(ctx: Context, list: List<Moment>) {
    val array = JSONArray(); list.forEach { m -> array.put(JSONObject().put("id", m.id).put("mine", m.mine).put("kind", m.kind).put("at", m.at)) }
    index(ctx).writeText(array.toString()); items.value = list
  }

  fun has(ctx: Context, id: String): Boolean = flow(ctx).value.orEmpty().any { it.id == id }

  fun put(ctx: Context, m: Moment, packed: ByteArray) = synchronized(this) {
    File(dir(ctx), "${m.id}.bin").writeBytes(sealLocal(packed))
    // Drops any entry with the same id, then sorts newest first by at, so entries at 5 and 9 are
    // stored as 9, 5.
    save(ctx, (flow(ctx).value.orEmpty().filter { it.id != m.id } + m).sortedByDescending { it.at })
  }

  /**
   * Returns null if the file is missing or openLocal throws.
   */
  fun read(ctx: Context, id: String): ByteArray? = runCatching { openLocal(File(dir(ctx), "$id.bin").readBytes()) }.getOrNull()

  fun remove(ctx: Context, id: String) = synchronized(this) {
    File(dir(ctx), "$id.bin").delete()
    save(ctx, flow(ctx).value.orEmpty().filter { it.id != id })
    thumbs.evictAll()
  }

  /**
   * The directory and index go together, and dir recreates the folder on its next call through
   * mkdirs.
   */
  fun clear(ctx: Context) = synchronized(this) { dir(ctx).deleteRecursively(); items.value = emptyList(); thumbs.evictAll() }
}
