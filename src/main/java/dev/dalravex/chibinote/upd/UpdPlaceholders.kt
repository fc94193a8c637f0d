package dev.dalravex.chibinote.upd

import android.content.Context
import java.io.File

// PLACEHOLDER (helper E replaces)
object Versions { fun isNewer(code: Int, current: Int): Boolean = code > current }
object Signatures { fun sameSigner(installed: Set<String>, apk: Set<String>): Boolean = false }
object SelfUpdate {
    fun downloadDir(ctx: Context): File = File(ctx.cacheDir, "upd")
    fun clean(ctx: Context) {}
    fun canInstall(ctx: Context): Boolean = false
    fun openPermissionScreen(ctx: Context) {}
    fun verify(ctx: Context, file: File, u: AppUpdate): UpdState = UpdState.SIGN_BAD
    fun launchInstaller(ctx: Context, file: File): Boolean = false
}
object ServerBanners {
    fun utcDay(ms: Long): Long = ms / 86_400_000L
    fun isAnswer(raw: String): Boolean = false
    fun parse(json: String?, lang: String, day: Long): Campaign? = null
    fun slots(c: Campaign?): List<BannerSlot> = emptyList()
    fun allImageUrls(json: String, day: Long): List<String> = emptyList()
    fun cacheName(url: String): String = url
}
