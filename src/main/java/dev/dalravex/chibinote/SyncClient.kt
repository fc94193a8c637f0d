/*
 * Runs one push-and-pull exchange. It collects the dirty notes, posts them with the stored cursor
 * to serverUrl + "/sync", merges the returned changes into the local database, and then marks the
 * pushed notes clean and advances the cursor. Prefs holds the state shared between runs: the URL,
 * the token, the cursor and the last sync time. Local writes happen only on HTTP 200. A parse
 * error or I/O error partway leaves the cursor and dirty flags as they were.
 */
package dev.dalravex.chibinote

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class SyncClient(
    private val db: AppDb,
    private val prefs: Prefs,
    private val allowHttpForTests: Boolean = false, // только для тестов
) {
    /** Возвращает человекочитаемый статус. Ошибки соединения пробрасываются наружу. */
    suspend fun sync(): String {
        if (!prefs.syncConfigured) return "Синхронизация не настроена"
        // A refused address comes back as a status string rather than an exception; the test flag
        // skips this check.
        if (!allowHttpForTests) urlRefusal(prefs.serverUrl)?.let { return it }
        val dao = db.notes()
        // This snapshot is taken before the request, and it later decides which notes are marked
        // clean.
        val pushed = dao.dirty()

        val body = JSONObject().put("cursor", prefs.cursor).put(
            "changes",
            JSONArray().apply { pushed.forEach { put(SyncMerge.toJson(SyncMerge.outgoing(it))) } },
        )

        val conn = (URL(prefs.serverUrl + "/sync").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // These are timeouts in milliseconds; when one expires, the SocketTimeoutException
            // reaches the caller, which syncErrorText can map.
            connectTimeout = 8000
            readTimeout = 20000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Authorization", "Bearer ${prefs.token}")
        }
        return try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            when (val code = conn.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val resp = JSONObject(conn.inputStream.bufferedReader().readText())
                    val changes = resp.getJSONArray("changes")
                    var received = 0
                    for (i in 0 until changes.length()) {
                        val r = SyncMerge.fromJson(changes.getJSONObject(i))
                        val local = dao.byUid(r.uid)
                        // Only changes that win the merge are written, and only they count toward
                        // "received".
                        if (SyncMerge.remoteWins(local, r)) {
                            dao.upsert(SyncMerge.applyRemote(local, r))
                            received++
                        }
                    }
                    // Passes the modifiedAt captured in the snapshot, not the note's current
                    // value.
                    pushed.forEach { dao.markClean(it.uid, it.modifiedAt) }
                    // The cursor is stored last, so if the loop or markClean throws, the next sync
                    // sends the old cursor again.
                    prefs.cursor = resp.getLong("cursor")
                    prefs.lastSync = System.currentTimeMillis()
                    "Готово: отправлено ${pushed.size}, получено $received"
                }
                // A rejected token changes no local state.
                401 -> "Ошибка: неверный токен"
                else -> "Ошибка сервера: $code"
            }
        } finally {
            // This runs on success, on error codes and on exceptions, and the exceptions still
            // propagate.
            conn.disconnect()
        }
    }
}
