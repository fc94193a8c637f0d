package dev.dalravex.chibinote

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.widget.ImageView

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import dev.dalravex.chibinote.upd.LocalBanner
import dev.dalravex.chibinote.upd.UpdPolicy
import dev.dalravex.chibinote.upd.Updater

import java.nio.ByteBuffer
import java.util.Locale

import kotlinx.coroutines.delay

// Baked-in banners. Each entry is (webp asset in assets/ads/, destination URL).
// AdBanner rotates the 12 entries with a crossfade — 4 rounds of 3 sponsors,
// interleaved so each sponsor recurs at a steady cadence — and on tap opens that
// site (ACTION_VIEW → browser).
//
// OTA: when the updater has server banners, they replace this built-in set in the
// rotation; with none, the built-in set is shown.
/** The third sponsor always links to the same URL, with the artwork's language
 *  matching the app's: uk / ru, English for any other language. */
const val CSL_URL = "https://partner-three.example/"
fun cslAsset(lang: String = Locale.getDefault().language): String = when (lang) {
    "uk" -> "ads/chibisilabs_bottom_uk.webp"
    "ru" -> "ads/chibisilabs_bottom_ru.webp"
    else -> "ads/chibisilabs_bottom_en.webp"
}

/** Interleaved order — three sponsors per round, 4 rounds. */
fun adBanners(lang: String = Locale.getDefault().language): List<Pair<String, String>> =
    (1..4).flatMap { round ->
        listOf(
            "ads/dalravex_bottom_$round.webp" to "https://partner-one.example",
            "ads/riskchek_bottom_$round.webp" to "https://partner-two.example",
            cslAsset(lang) to CSL_URL,
        )
    }

/**
 * A getter, so it rebuilds on each read and follows the current locale.
 */
val AD_BANNERS: List<Pair<String, String>>
    get() = adBanners()

/** The banners actually shown: server banners (OTA) when there are any, otherwise the
 *  built-in set with an 8 s rotation. Read fresh on every render, so an applied update
 *  shows up on the next frame. */
fun adSlots(
    server: List<LocalBanner>,
    lang: String = Locale.getDefault().language,
): List<AdSlot> {
    // Any server banner replaces all built-ins; the two sets are never mixed.
    if (server.isNotEmpty()) {
        return server.map { AdSlot(asset = null, file = it.file, url = it.url, rotateMs = it.rotateMs) }
    }
    return adBanners(lang).map { (asset, url) ->
        AdSlot(asset = asset, file = null, url = url, rotateMs = 8000L)
    }
}

/**
 * Rotating WebP banner. Drawn with an [ImageView] (so both still and animated WebPs
 * show) and crossfaded between the slots. Tap opens the slot's URL in the browser.
 */
@Composable
fun AdBanner(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val slots = adSlots(Updater.slots)
    // Keyed on the slot list, so the index resets to 0 only when the list changes. Slots are data
    // classes, so an equal list rebuilt on recomposition keeps the position.
    val index = remember(slots) { mutableIntStateOf(0) }
    LaunchedEffect(slots) {
        while (true) {
            // adSlots never returns an empty list (server banners or the 12 built-ins), so the
            // modulo cannot divide by zero. Each slot sets its own dwell time.
            delay(slots[index.intValue % slots.size].rotateMs)
            index.intValue = (index.intValue + 1) % slots.size
        }
    }
    // Keep the index within the current slot list.
    val current = index.intValue % slots.size
    // The target is the slot itself, so an outgoing banner still draws after the list shrinks.
    Crossfade(
        targetState = slots[current],
        animationSpec = tween(durationMillis = 600),
        label = "ad",
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .height(60.dp)
            .clip(RoundedCornerShape(12.dp))
            .testTag("adBanner"),
    ) { slot ->
        AndroidView(
            factory = { c ->
                ImageView(c).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    contentDescription = c.getString(R.string.ad_desc)
                }
            },
            update = { iv ->
                iv.setImageDrawable(runCatching { loadBanner(iv, slot) }.getOrNull())
            },
            modifier = Modifier
                .fillMaxSize()
                .clickable {
                    // Built-in assets always open; a server slot only launches
                    // allowlisted links.
                    if (slot.asset != null || UpdPolicy.bannerLinkAllowed(slot.url)) {
                        runCatching {
                            // NEW_TASK lets the intent start from any context. runCatching keeps a
                            // device with no browser from crashing on ActivityNotFoundException.
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(slot.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                },
        )
    }
}

/**
 * Decode a banner drawable. Bytes come from the downloaded file when the slot is
 * server-supplied, otherwise from the bundled asset. On API 28+ ImageDecoder handles
 * both still and animated WebP (animated ⇒ AnimatedImageDrawable, started & looped);
 * otherwise, or if that fails, a still bitmap is decoded.
 */
private fun loadBanner(iv: ImageView, slot: AdSlot): Drawable? {
    // A slot with no file must carry an asset. adSlots builds every slot one way or the other, so
    // the !! holds. A read failure throws out to the runCatching in AdBanner, which then shows no
    // image.
    val bytes = slot.file?.readBytes()
        ?: iv.context.assets.open(slot.asset!!).use { it.readBytes() }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // On success the return leaves loadBanner from inside the lambda. Any decode failure is
        // swallowed and falls through to the still-bitmap path below.
        runCatching {
            val drawable = ImageDecoder.decodeDrawable(
                ImageDecoder.createSource(ByteBuffer.wrap(bytes)),
            )
            if (drawable is AnimatedImageDrawable) {
                // An AnimatedImageDrawable stays on its first frame until started. Looping it
                // forever keeps it moving through the whole dwell time.
                drawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                drawable.start()
            }
            return drawable
        }
    }
    // Returns null for bytes it cannot decode, which leaves the ImageView empty.
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    return bmp?.let { BitmapDrawable(iv.resources, it) }
}
