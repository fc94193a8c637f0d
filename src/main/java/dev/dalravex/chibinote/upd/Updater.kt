package dev.dalravex.chibinote.upd

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Фоновые обновления за сеть поверх [UpdPolicy]/[ServerBanners]: кэш
 * `banners.json` + скачанных картинок в `filesDir/srv_banners/` (старые файлы чистятся
 * при новом манифесте) и проверка версии приложения.
 *
 * Само скачивание/установку АПК берёт на себя [SelfUpdate]; поток [install] здесь
 * оркестрирует: есть разрешение установки → качаем в [SelfUpdate.downloadDir] → проверяем
 * ([SelfUpdate.verify]) → отдаём пакетному установщику.
 *
 * При ошибке сети баннеров молча живём с кэшем.
 */
object Updater {

    private var started = false
    /**
     * SupervisorJob keeps a failing banner refresh from cancelling the version check, or the
     * reverse.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Текущие баннер-слоты карусели (с локальными файлами). Пусто = нечего показать. */
    var slots by mutableStateOf<List<LocalBanner>>(emptyList())
        private set

    /** Доступное обновление (null = актуально/нечего проверять). */
    var update by mutableStateOf<AppUpdate?>(null)
        internal set

    /** Идёт ли сейчас проверка версии (для кнопки «Проверить»). */
    var checking by mutableStateOf(false)
        internal set

    /**
     * Итог последней РУЧНОЙ проверки для диалога ("Установлена последняя версия" /
     * текст ошибки). null пока не проверяли — фоновые запуски его не трогают.
     */
    var checkText by mutableStateOf<String?>(null)
        internal set

    /** Состояние установки (для плашки прогресса/ошибки). */
    var state by mutableStateOf(UpdState.IDLE)
        internal set

    /**
     * false в JVM-тестах Robolectric (их Build.FINGERPRINT = "robolectric") — страховка
     * от сетевых запросов из тестов.
     */
    val networkAllowed: Boolean get() = Build.FINGERPRINT != "robolectric"

    private fun dir(ctx: Context) = File(ctx.filesDir, "srv_banners").apply { mkdirs() }
    private fun jsonFile(ctx: Context) = File(dir(ctx), "banners.json")

    /** Однократный запуск: мгновенная раскладка из кэша + фоновое обновление/проверка. */
    fun start(ctx: Context) {
        // Only the application context is kept by the long-lived scope.
        val app = ctx.applicationContext
        if (started) return
        started = true
        loadCached(app)
        // The cached layout is still loaded without network, so tests see slots from files already
        // on disk.
        if (!networkAllowed) return   // JVM/Robolectric: сеть никогда не зовём
        // Clean and refresh run in order inside one coroutine. The version check runs in parallel.
        scope.launch { SelfUpdate.clean(app); refreshBanners(app) }
        scope.launch { checkNow(app, manual = false) }
    }

    /**
     * Разбор кэша в слоты: [ServerBanners.parse] → [ServerBanners.slots] — выбор активной
     * кампании по UTC-дню и языку → с привязкой локальных файлов; слоты без скачанной
     * картинки отбрасываются.
     */
    fun localSlots(
        ctx: Context,
        json: String?,
        lang: String,
        nowMs: Long = System.currentTimeMillis(),
    ): List<LocalBanner> {
        val today = ServerBanners.utcDay(nowMs)
        val campaign = ServerBanners.parse(json, lang, today)
        return ServerBanners.slots(campaign).map {
            LocalBanner(it.url, File(dir(ctx), ServerBanners.cacheName(it.imageUrl)), it.rotateMs)
        }.filter { it.file.isFile && it.file.length() > 0 }
    }

    /** Поднять локальную раскладку мгновенно (без сети) — для быстрого первого кадра. */
    fun loadCached(ctx: Context) {
        val file = jsonFile(ctx)
        // If the manifest is missing, there are no slots. If it is unreadable, null is passed to
        // parse.
        slots = if (!file.isFile) emptyList()
        else localSlots(ctx, runCatching { file.readText() }.getOrNull(), UpdPolicy.uiLang())
    }

    /**
     * Обновить кэш баннеров: атомарно докачать недостающие картинки из
     * [ServerBanners.allImageUrls] и удалить всё лишнее (старые картинки) по набору
     * имён [wanted]. Сбой — тихо, живём со старым кэшем.
     */
    private suspend fun refreshBanners(ctx: Context) {
        val raw = UpdNet.text(UpdPolicy.BANNERS_URL) ?: return
        if (!ServerBanners.isAnswer(raw)) return
        val day = ServerBanners.utcDay(System.currentTimeMillis())
        val urls = ServerBanners.allImageUrls(raw, day)
        // The manifest name is added to the set so the cleanup below keeps it alongside the
        // images.
        val wanted = urls.map { ServerBanners.cacheName(it) }.toSet() + "banners.json"
        for (url in urls) {
            val target = File(dir(ctx), ServerBanners.cacheName(url))
            if (target.isFile && target.length() > 0) continue
            // A failed or oversized download skips only that image. The next refresh retries it.
            val bytes = UpdNet.bytes(url, UpdPolicy.MAX_IMAGE.toLong()) ?: continue   // не больше 1 МиБ на картинку
            val tmp = File(target.path + ".part")
            tmp.writeBytes(bytes)
            target.delete(); tmp.renameTo(target)
        }
        // The manifest is saved even when some images failed to download. localSlots drops slots
        // whose file is missing or empty.
        jsonFile(ctx).writeText(raw)
        // Удаляем всё, чего нет в актуальном наборе.
        dir(ctx).listFiles()?.filter { it.name !in wanted }?.forEach { it.delete() }
        // Slots is Compose state, so it is republished on the main thread.
        withContext(Dispatchers.Main) { loadCached(ctx) }
    }

    /**
     * Пользователь нажал «Проверить». Пока идёт проверка — повторный вызов игнорируется.
     * Результат/ошибка — в [checkText], доступна ли версия — в [update].
     */
    fun check(ctx: Context) {
        if (checking) return
        // Set before the launch, so a second tap on the main thread is ignored too.
        checking = true
        val app = ctx.applicationContext
        scope.launch { checkNow(app, manual = true) }
    }

    /**
     * Проверка доступной версии. [manual]=true (явное «Проверить») пишет итог в
     * [checkText] для диалога; фоновый [start] оставляет [checkText] нетронутым.
     */
    private suspend fun checkNow(ctx: Context, manual: Boolean) {
        withContext(Dispatchers.Main) {
            checking = true
            if (manual) checkText = null
        }
        val raw = if (networkAllowed) UpdNet.text(UpdPolicy.versionUrl("0.4.9", 17)) else null
        val parsed = UpdateJson.parse(raw, 17, UpdPolicy.uiLang())
        withContext(Dispatchers.Main) {
            checking = false
            // A failed request keeps the previous update instead of clearing it.
            if (raw != null) update = parsed     // новый update только при успешном ответе
            if (manual) checkText = when {
                raw == null -> "Нет связи с сервером обновлений. Попробуйте позже."
                parsed == null -> "Установлена последняя версия (0.4.9)."
                else -> null                       // update поднят → плашка в диалоге
            }
        }
    }

    /**
     * Установка: разрешение → скачать → проверка → пакетный установщик.
     * Любой провал — [UpdState], без крашей.
     */
    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val u = update ?: return
        // The DOWNLOADING guard blocks a second download. State is set on the calling thread
        // before launch, so a repeated tap already sees it.
        if (!u.installable || state == UpdState.DOWNLOADING) return
        if (!SelfUpdate.canInstall(app)) {
            state = UpdState.NEED_PERMISSION
            SelfUpdate.openPermissionScreen(app)
            return
        }
        state = UpdState.DOWNLOADING
        scope.launch {
            val target = File(SelfUpdate.downloadDir(app), u.fileName)
            var result = if (!UpdNet.download(u.url, target)) UpdState.DOWNLOAD_ERROR
                         else SelfUpdate.verify(app, target, u)
            // Only a verified file (INSTALLING) is handed to the installer. If the launch fails,
            // it is reported as DOWNLOAD_ERROR.
            if (result == UpdState.INSTALLING && !SelfUpdate.launchInstaller(app, target)) {
                result = UpdState.DOWNLOAD_ERROR
            }
            withContext(Dispatchers.Main) { state = result }
        }
    }

    /** Сброс singleton-состояния + флага [started] для JVM-тестов Robolectric. */
    internal fun resetForTests() {
        started = false
        slots = emptyList(); update = null; checking = false; checkText = null; state = UpdState.IDLE
    }

    /** Подставить обновление прямо (тест диалога, без сети/скачивания). */
    internal fun setUpdateForTests(u: AppUpdate?) { update = u }
}
