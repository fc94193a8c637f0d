package dev.dalravex.chibinote.upd

import java.io.File

/** Чистая решающая логика проверки скачанного APK — файл + хеш + подпись, без Android. */
object ApkVerdict {
    /** Состояние скачанного APK по порядку приоритета:
     *  DOWNLOAD_ERROR → HASH_BAD → SIGN_BAD(нет пакета или чужая подпись) → INSTALLING. */
    fun of(
        file: File,
        expectedSha: String,
        packageOk: Boolean,
        installedCerts: Set<String>,
        apkCerts: Set<String>,
    ): UpdState = when {
        // Must come first, because hashing opens the file and would throw if it is missing.
        !file.exists() -> UpdState.DOWNLOAD_ERROR
        // A malformed expectedSha also ends up as HASH_BAD.
        !Hash.matches(Hash.sha256(file), expectedSha) -> UpdState.HASH_BAD
        !packageOk || !Signatures.sameSigner(installedCerts, apkCerts) -> UpdState.SIGN_BAD
        else -> UpdState.INSTALLING
    }
}
