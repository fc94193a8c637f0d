package dev.dalravex.chibinote.upd

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$UpdUiKt` {
    /**
     * Kept to one line, so long text is clipped instead of wrapping.
     */
    val lambda_1: @Composable RowScope.() -> Unit = {
        Text("Открыть страницу загрузки", softWrap = false, maxLines = 1)
    }

    /**
     * The label follows Updater.checking whenever this lambda is composed.
     */
    val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            if (Updater.checking) "Проверяю…" else "Проверить обновления",
            softWrap = false,
            maxLines = 1,
        )
    }
}
