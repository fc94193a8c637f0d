/*
 * Turns an update description string into an AppUpdate, or null when the input is missing,
 * malformed, not newer than the installed version, or names a URL UpdPolicy rejects. Fields of the
 * "android" object are checked in order and the first failure returns null.
 */
package dev.dalravex.chibinote.upd

import org.json.JSONObject

/** Парсер и валидация описания обновления (внешний ввод). */
object UpdateJson {

    fun parse(json: String?, currentCode: Int, lang: String): AppUpdate? {
        // Surrounding whitespace and a leading byte order mark are removed before parsing;
        // unparsable text yields null.
        val root = json?.let { raw ->
            runCatching { JSONObject(raw.trim().removePrefix("\uFEFF")) }.getOrNull()
        } ?: return null
        val android = root.optJSONObject("android") ?: return null

        // Any JSON number is accepted and truncated, e.g. 41.9 becomes 41; a quoted "41" fails the
        // cast.
        val versionCode = (android.opt("versionCode") as? Number)?.toInt() ?: return null
        if (!Versions.isNewer(versionCode, currentCode)) return null
        val versionName = android.opt("versionName") as? String ?: return null
        // Accepts names of 1 to 20 characters.
        if (versionName.isEmpty() || versionName.length > 20) return null
        val url = android.opt("url") as? String ?: return null
        // Passing either policy is enough; UpdUi later chooses install or link from installable.
        if (!UpdPolicy.apkAllowed(url) && !UpdPolicy.linkAllowed(url)) return null
        // A malformed hash becomes null instead of rejecting the update.
        val sha = (android.opt("sha256") as? String)?.trim()
            ?.takeIf { Hash.isHex64(it) }?.lowercase()

        val notesObj = android.optJSONObject("notes")
        // optString returns empty for a missing key, so a blank localized note falls back to "ru";
        // the final "" applies only when notes is absent.
        val notes = notesObj?.optString(UpdPolicy.lang(lang))?.takeIf { it.isNotBlank() }
            ?: notesObj?.optString("ru")
            ?: ""
        // Notes are cut to at most 600 characters.
        return AppUpdate(versionName, versionCode, url, sha, notes.take(600))
    }
}
