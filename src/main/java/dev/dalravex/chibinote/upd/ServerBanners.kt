package dev.dalravex.chibinote.upd

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Разбор `banners.json` (внешний ввод):
 * `{"campaigns":[{"id","from":"YYYY-MM-DD","to":"YYYY-MM-DD","lang":["ru",…],"url","images":[…],"rotateMs"}]}`.
 * Даты — дни UTC включительно; активна первая кампания дня с языком UI. Картинки — только
 * прошедшие [UpdPolicy.imageAllowed]; ссылку проверяет сам баннер при нажатии.
 */
object ServerBanners {

    private class Entry(val c: Campaign, val from: Long, val to: Long, val langs: List<String>)

    /** Номер дня UTC (дни от 1970-01-01). */
    fun utcDay(ms: Long): Long = Math.floorDiv(ms, 86_400_000L)

    /** Ответ сервера — JSON-объект с массивом campaigns (а не страница-заглушка сети). */
    fun isAnswer(raw: String): Boolean =
        runCatching { JSONObject(raw.trim().removePrefix("\uFEFF")).getJSONArray("campaigns") }.isSuccess

    private fun strings(a: JSONArray?): List<String> =
        (0 until (a?.length() ?: 0)).mapNotNull { a!!.opt(it) as? String }

    /** Кампании с корректными датами и хотя бы одной разрешённой картинкой. */
    private fun entries(json: String?): List<Entry> {
        val arr = runCatching { JSONObject(json!!.trim().removePrefix("\uFEFF")).getJSONArray("campaigns") }
            .getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            runCatching {
                val o = arr.getJSONObject(i)
                val images = strings(o.optJSONArray("images")).filter { UpdPolicy.imageAllowed(it) }
                if (images.isEmpty()) return@runCatching null
                Entry(
                    Campaign(o.getString("id"), o.optString("url"), images,
                        o.optLong("rotateMs", 8000L).coerceAtLeast(1000L)),
                    LocalDate.parse(o.getString("from")).toEpochDay(),
                    LocalDate.parse(o.getString("to")).toEpochDay(),
                    strings(o.optJSONArray("lang")),
                )
            }.getOrNull()
        }
    }

    /** Активная кампания на [day] для языка [lang], или null. */
    fun parse(json: String?, lang: String, day: Long): Campaign? =
        entries(json).firstOrNull { day in it.from..it.to && lang in it.langs }?.c

    /** По слоту на каждую картинку кампании. */
    fun slots(c: Campaign?): List<BannerSlot> =
        c?.images?.map { BannerSlot(c.url, it, c.rotateMs) } ?: emptyList()

    /** Картинки всех ещё не закончившихся кампаний, любых языков (кэш переживает смену языка). */
    fun allImageUrls(json: String, day: Long): List<String> =
        entries(json).filter { day <= it.to }.flatMap { it.c.images }.distinct()

    /** Имя файла в кэше: sha256 URL (32 hex) + расширение картинки. */
    fun cacheName(url: String): String =
        Hash.sha256(url.toByteArray()).take(32) + "." + url.substringAfterLast('.').lowercase().filter { it.isLetter() }.take(4)
}
