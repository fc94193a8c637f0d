package dev.dalravex.chibinote

import org.json.JSONObject

object SyncMerge {

    fun toSync(n: Note) = SyncNote(
        n.uid, n.title, n.content, n.type, n.color, n.pinned, n.locked,
        n.archived, n.deletedAt, n.createdAt, n.modifiedAt,
        n.reminderType, n.reminderAt, n.repeat, n.icon, n.purged, n.calendarOnly,
        n.alarmStyle, n.tags
    )

    fun isPrivate(n: Note): Boolean = n.locked || NoteCrypto.isEncrypted(n.content)

    // Zero-knowledge push: a private note leaves the device as a METADATA-ONLY
    // stub (no title, no body, not even the icon). The real note stays on this
    // device, where the server can never see it.
    fun outgoing(n: Note): SyncNote {
        // Only locked or encrypted notes are reduced to a stub. Every other note goes out in full.
        if (!isPrivate(n)) return toSync(n)
        // The stub is flagged as a tombstone. A device that runs applyRemote on it stores an empty
        // title and content and marks the row purged. Color 3 matches the default that fromJson
        // uses.
        return SyncNote(
            n.uid, "", "", n.type, 3, false,
            false, false, null,
            n.createdAt, n.modifiedAt,
            REM_NONE, null, REPEAT_NONE, "",
            true
        )
    }

    /** A server address must be HTTPS so what syncs can't travel in the clear. */
    fun isSecureUrl(url: String): Boolean =
        url.trim().lowercase().startsWith("https://")

    /**
     * Last-write-wins, with one hard exception: a LOCAL private note is never
     * overwritten by anything the server says. The server only ever holds that
     * note's metadata stub, so adopting it would strip the content (or the
     * lock) off a note the user locked locally.
     */
    fun remoteWins(local: Note?, remote: SyncNote): Boolean {
        // This is checked before the timestamps, so even a newer remote never replaces a private
        // local note.
        if (local != null && isPrivate(local)) return false
        // On equal timestamps the remote wins only if there are no unsynced local edits. For
        // example, both at 1000 with local dirty keeps the local note.
        return local == null
            || remote.updatedAt > local.modifiedAt
            || remote.updatedAt == local.modifiedAt && !local.dirty
    }

    /** Build the local row that a remote note should become. */
    fun applyRemote(local: Note?, r: SyncNote): Note {
        // Keeps the local row id and folder, which the sync form does not carry. A note not yet
        // stored gets id 0. dirty is false because the row now matches the server.
        return Note(
            id = local?.id ?: 0L,
            uid = r.uid,
            title = if (r.tombstone) "" else r.title,
            content = if (r.tombstone) "" else r.content,
            type = r.type,
            color = r.color,
            folderId = local?.folderId,
            pinned = r.pinned,
            locked = r.locked,
            archived = r.archived,
            deletedAt = r.deletedAt,
            createdAt = r.createdAt,
            modifiedAt = r.updatedAt,
            reminderType = r.reminderType,
            reminderAt = r.reminderAt,
            repeat = r.repeat,
            icon = r.icon,
            purged = r.tombstone,
            dirty = false,
            calendarOnly = r.calendarOnly,
            alarmStyle = r.alarmStyle,
            tags = r.tags,
        )
    }

    fun toJson(s: SyncNote): JSONObject = JSONObject().apply {
        put("uid", s.uid)
        put("title", s.title)
        put("content", s.content)
        put("type", s.type)
        put("color", s.color)
        put("pinned", s.pinned)
        put("locked", s.locked)
        put("archived", s.archived)
        // Absent values are written as JSON null so the key is always present. fromJson treats
        // null and a missing key alike.
        put("deleted_at", s.deletedAt ?: JSONObject.NULL)
        put("created_at", s.createdAt)
        put("updated_at", s.updatedAt)
        put("reminder_type", s.reminderType)
        put("reminder_at", s.reminderAt ?: JSONObject.NULL)
        put("repeat", s.repeat)
        put("icon", s.icon)
        put("tombstone", s.tombstone)
        put("calendar_only", s.calendarOnly)
        put("alarm_style", s.alarmStyle)
        // A tombstone carries no tags: a stub is metadata-only.
        put("tags", if (s.tombstone) "" else s.tags)
    }

    /**
     * getString and getLong throw JSONException when uid, created_at or updated_at is missing, so
     * those three are required.
     */
    fun fromJson(o: JSONObject): SyncNote = SyncNote(
        uid = o.getString("uid"),
        title = o.optString("title"),
        content = o.optString("content"),
        type = o.optInt("type"),
        color = o.optInt("color", 3),
        pinned = o.optBoolean("pinned"),
        locked = o.optBoolean("locked"),
        archived = o.optBoolean("archived"),
        deletedAt = if (o.isNull("deleted_at")) null else o.getLong("deleted_at"),
        createdAt = o.getLong("created_at"),
        updatedAt = o.getLong("updated_at"),
        reminderType = o.optInt("reminder_type"),
        reminderAt = if (o.isNull("reminder_at")) null else o.getLong("reminder_at"),
        repeat = o.optInt("repeat"),
        icon = o.optString("icon"),
        tombstone = o.optBoolean("tombstone"),
        calendarOnly = o.optBoolean("calendar_only"),
        alarmStyle = o.optInt("alarm_style"),
        tags = o.optString("tags", "")
    )
}
