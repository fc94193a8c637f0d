/*
 * Renders the update panel from state held in the Updater object: the offered update, the download
 * or install state, the checking flag and the last check message. When an update is offered, it
 * shows the version and notes, then one of two action buttons. An installable update gets a button
 * that calls Updater.install. Otherwise, if UpdPolicy.linkAllowed accepts the URL, the button
 * opens that URL in another activity. The check button and footer render whether or not an update
 * is offered.
 */
package dev.dalravex.chibinote.upd

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colours come from the caller; only the warning colour of the state line is fixed here.
 */
@Composable
fun UpdateSection(primaryColor: Color, secondaryColor: Color, accentColor: Color) {
    val context = LocalContext.current
    // Null means nothing is offered, so only the check button, its message and the footer appear.
    val available = Updater.update

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        if (available != null) {
            Text(
                "Доступна версия ${available.versionName}",
                color = primaryColor,
                fontSize = 17.sp,
                modifier = Modifier.testTag("updAvailable"),
            )
            if (available.notes.isNotBlank()) {
                Text(
                    available.notes,
                    color = secondaryColor,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // Busy is true only while downloading; it disables the install button and swaps its
            // label, so it cannot be tapped again mid-download.
            val busy = Updater.state == UpdState.DOWNLOADING
            if (available.installable) {
                Button(
                    onClick = { Updater.install(context) },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp).testTag("updInstall"),
                ) {
                    Text(if (busy) "Скачиваю…" else
                        "Обновить до ${available.versionName}",
                        softWrap = false,
                        maxLines = 1)
                }
            } else if (UpdPolicy.linkAllowed(available.url)) {
                // Reached only for non-installable updates; if linkAllowed rejects the URL, no
                // action button is shown at all.
                Button(
                    onClick = {
                        runCatching {
                            // runCatching drops failures such as no activity handling the URL;
                            // NEW_TASK lets the start succeed from a non-activity context.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(available.url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                ) {
                    Text("Открыть страницу загрузки", softWrap = false, maxLines = 1)
                }
            }
            // IDLE shows no line; INSTALLING and DOWNLOADING use secondaryColor, and every other
            // state uses the fixed warning colour.
            if (Updater.state != UpdState.IDLE) {
                Text(
                    Updater.state.text,
                    color = if (Updater.state == UpdState.INSTALLING || busy)
                        secondaryColor else Color(0xFFE0A030),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp).testTag("updState"),
                )
            }
        }
        // Disabled while Updater.checking is true, so overlapping checks cannot be started from
        // here.
        OutlinedButton(
            onClick = { Updater.check(context) },
            enabled = !Updater.checking,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp).testTag("updCheck"),
        ) {
            // The label follows Updater.checking.
            Text(
                if (Updater.checking) "Проверяю…" else "Проверить обновления",
                softWrap = false,
                maxLines = 1,
            )
        }
        // Null hides the message line entirely.
        Updater.checkText?.let {
            Text(
                it,
                color = secondaryColor,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp).testTag("updCheckText"),
            )
        }
        // Static text, not derived from any Updater state.
        Text(
            "Обновления скачиваются только с updates.example, перед установкой " +
                "проверяются контрольная сумма и подпись. Заметки при обновлении сохраняются.",
            color = secondaryColor,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
