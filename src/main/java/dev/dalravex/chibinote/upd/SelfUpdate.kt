package dev.dalravex.chibinote.upd

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File

/** Скачанный APK: папка, разрешение на установку, проверка и передача системному установщику. */
object SelfUpdate {

    private var receiverOn = false

    /** Скачанные APK лежат в cacheDir/upd. */
    fun downloadDir(ctx: Context): File = File(ctx.cacheDir, "upd")

    /** Удалить оставшиеся от прошлых запусков скачивания. */
    fun clean(ctx: Context) {
        downloadDir(ctx).listFiles()?.forEach { it.delete() }
    }

    /** Есть ли у приложения разрешение «Установка неизвестных приложений». */
    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    /** Системный экран этого разрешения для нашего пакета. */
    fun openPermissionScreen(ctx: Context) {
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** SHA-256 текущих сертификатов подписи пакета (пусто, если их нет). */
    private fun certs(info: PackageInfo?): Set<String> =
        info?.signingInfo?.apkContentsSigners?.map { Hash.sha256(it.toByteArray()) }?.toSet() ?: emptySet()

    /** Проверка файла по [ApkVerdict]; при любом вердикте, кроме INSTALLING, файл удаляется. */
    fun verify(ctx: Context, file: File, update: AppUpdate): UpdState {
        val pm = ctx.packageManager
        val flags = PackageManager.GET_SIGNING_CERTIFICATES
        val installed = runCatching { pm.getPackageInfo(ctx.packageName, flags) }.getOrNull()
        val apk = runCatching { pm.getPackageArchiveInfo(file.path, flags) }.getOrNull()
        val verdict = ApkVerdict.of(file, update.sha256 ?: "", apk?.packageName == ctx.packageName,
            certs(installed), certs(apk))
        if (verdict != UpdState.INSTALLING) file.delete()
        return verdict
    }

    /**
     * Отдать файл системному установщику через сессию PackageInstaller. Система отвечает
     * широковещательным STATUS_PENDING_USER_ACTION — тогда открываем её экран подтверждения.
     * false, если сессию не удалось создать или отправить.
     */
    fun launchInstaller(ctx: Context, file: File): Boolean = runCatching {
        val action = ctx.packageName + ".INSTALL_STATUS"
        if (!receiverOn) {
            ContextCompat.registerReceiver(ctx.applicationContext, object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, -99) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
                    @Suppress("DEPRECATION")
                    val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                    runCatching { c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
            }, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverOn = true
        }
        val pi = ctx.packageManager.packageInstaller
        val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        pi.openSession(id).use { s ->
            s.openWrite("base.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                s.fsync(out)
            }
            val status = PendingIntent.getBroadcast(ctx, id, Intent(action).setPackage(ctx.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            s.commit(status.intentSender)
        }
        true
    }.getOrDefault(false)
}
