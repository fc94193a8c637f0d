/*
 * Exposes one private SharedPreferences file as typed properties. Each getter reads the stored
 * value or returns a fixed default when the key is absent. Each setter writes its key at once with
 * apply(), which saves asynchronously. Some setters normalise their input, and syncConfigured
 * builds on two of these properties.
 */
package dev.dalravex.chibinote

import android.content.Context
import android.content.SharedPreferences

/**
 * Instances created with the same name share the same storage.
 */
class Prefs(ctx: Context, name: String = "chibinote") {
    /**
     * Every property below reads and writes through this single handle.
     */
    private val prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
    /** адрес сервера синхронизации */
    var serverUrl: String
        get() = prefs.getString("url", "") ?: ""
        set(v) { prefs.edit().putString("url", v.trim().trimEnd('/')).apply() }
    /**
     * Stored trimmed of surrounding whitespace; blank means no token.
     */
    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) { prefs.edit().putString("token", v.trim()).apply() }
    /**
     * Falls back to ru-RU when unset and is saved exactly as given.
     */
    var voiceLang: String
        get() = prefs.getString("voice", "ru-RU") ?: "ru-RU"
        set(v) { prefs.edit().putString("voice", v).apply() }
    /** курсор синхронизации */
    var cursor: Long
        get() = prefs.getLong("cursor", 0L)
        set(v) { prefs.edit().putLong("cursor", v).apply() }
    /**
     * Reads 0 until a value is first stored.
     */
    var lastSync: Long
        get() = prefs.getLong("lastSync", 0L)
        set(v) { prefs.edit().putLong("lastSync", v).apply() }
    /** тема */
    var theme: Int
        get() = prefs.getInt("theme", 0)
        set(v) { prefs.edit().putInt("theme", v).apply() }
    /** размер шрифта заметки */
    var fontSize: Int
        get() = prefs.getInt("font", 18)
        set(v) { prefs.edit().putInt("font", v).apply() }
    /** вид списка заметок */
    var viewMode: Int
        get() = prefs.getInt("view", 0)
        set(v) { prefs.edit().putInt("view", v).apply() }
    /** сортировка списка */
    var sort: Int
        get() = prefs.getInt("sort", 0)
        set(v) { prefs.edit().putInt("sort", v).apply() }
    /** хэш пароля доступа */
    var pwHash: String
        get() = prefs.getString("pw", "") ?: ""
        set(v) { prefs.edit().putString("pw", v).apply() }
    /**
     * Requires both values to be non-blank. The URL is saved trimmed with its trailing slashes
     * removed, so " host/ " is stored as "host".
     */
    val syncConfigured: Boolean get() = serverUrl.isNotBlank() && token.isNotBlank()
}
