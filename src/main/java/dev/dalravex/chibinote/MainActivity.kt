/*
 * Runs the whole Compose UI in one activity. onCreate turns launch extras into AppVm navigation
 * calls and sets App as content. App picks a palette from the theme setting, publishes it through
 * LocalPal and LocalDark, and shows ConsentScreen until consent has been asked. After that it
 * renders the screen on top of the AppVm stack inside a Scaffold, with BottomNav on the four root
 * tabs; TopBar and BottomNav pad for the system bars themselves.
 */
package dev.dalravex.chibinote

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.dalravex.chibinote.upd.Updater

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so it outlives activity recreation such as rotation; it is
     * passed to App and on to each screen.
     */
    private val vm: AppVm by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        vm.seedDemo()

        // Самообновление.
        Updater.start(this)

        // A recreated activity keeps the view model and its stack, so the extras are handled once.
        if (!vm.extrasHandled) {
            vm.extrasHandled = true
            // открыть заметку по id из интента
            intent.getLongExtra("open_note", -1L).takeIf { it > 0 }?.let { vm.go(Screen.Editor(it)) }

            // «Новая заметка» из интента.
            if (intent.getBooleanExtra("new_note", false)) vm.go(Screen.Editor(0, TYPE_TEXT))

            // Extras run in this order: open_note, then new_note, then screen, so each later call
            // acts after the earlier ones. An open_note of 0 or less, including the missing-extra
            // default -1, opens nothing, and unknown screen names are ignored.
            intent.getStringExtra("screen")?.let { s ->
                when (s) {
                    "calendar" -> vm.tab(Screen.Calendar)
                    "more"     -> vm.tab(Screen.More)
                    "backup"   -> vm.go(Screen.Backup)
                    "trash"    -> vm.go(Screen.Trash)
                    "settings" -> vm.go(Screen.Settings)
                    "search"   -> vm.tab(Screen.Search)
                }
            }
        }

        setContent { App(vm) }
    }

    override fun onResume() {
        super.onResume()
        // Called on every return to the foreground, not only on first launch.
        vm.syncNow(false)
        Telemetry.maybeReport(this)
    }
}

/**
 * These defaults apply only outside a provider; App always provides both values. Static locals
 * recompose the whole subtree when the theme or system dark mode changes.
 */
val LocalPal = staticCompositionLocalOf { DarkPal }
val LocalDark = staticCompositionLocalOf { true }

@Composable
fun App(vm: AppVm) {
    // Theme 1 is light, 2 follows the system setting, and any other value, 0 included, is dark.
    val dark = when (vm.theme) { 1 -> false; 2 -> isSystemInDarkTheme(); else -> true }
    val pal = if (dark) DarkPal else LightPal
    // Only the dark scheme overrides background and surface; the light scheme keeps Material
    // defaults apart from primary.
    val scheme = if (dark) darkColorScheme(
        primary = pal.accent,
        background = pal.bg, surface = AppColors.dialogDark,
    ) else lightColorScheme(
        primary = pal.accent,
    )
    CompositionLocalProvider(LocalPal provides pal, LocalDark provides dark) {
        MaterialTheme(colorScheme = scheme) {
            // Enabled only while more than one screen is stacked, so at the root the system back
            // press is not intercepted.
            BackHandler(enabled = vm.stack.size > 1) { vm.back() }
            val snackbar = remember { SnackbarHostState() }
            // Keyed on the message: a new one cancels the snackbar still showing and shows its
            // own. After dismissal the message is cleared, so the same text set again still counts
            // as a change.
            LaunchedEffect(vm.message) { vm.message?.let { snackbar.showSnackbar(it); vm.message = null } }
            // Until consent has been asked, only the consent screen is drawn. Returning here skips
            // the Scaffold and the what's-new dialog, while back handling and the snackbar are
            // already set up.
            if (!vm.consentAsked) { ConsentScreen(vm); return@MaterialTheme }
            val top = vm.top
            // Only these four roots get the bottom bar; on Notes it is also hidden while notes are
            // selected.
            val tabs = top is Screen.Notes || top is Screen.Calendar || top is Screen.Search || top is Screen.More
            // Content insets are zero because TopBar and BottomNav apply the status and navigation
            // bar padding themselves under edge-to-edge.
            Scaffold(
                bottomBar = {
                    if (tabs && !(top is Screen.Notes && vm.selected.isNotEmpty())) BottomNav(vm, top)
                },
                snackbarHost = { SnackbarHost(snackbar) },
                containerColor = pal.bg,
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) { pad ->
                Box(Modifier.padding(pad).fillMaxSize().background(pal.bg)) {
                    // The Editor branch is wrapped in key(top), so a different Editor value
                    // discards the previous editor's remembered state instead of reusing it.
                    when (top) {
                        Screen.Notes -> NotesScreen(vm)
                        Screen.Calendar -> CalendarScreen(vm)
                        Screen.Search -> SearchScreen(vm)
                        Screen.More -> MoreScreen(vm)
                        Screen.Archive -> ArchiveScreen(vm)
                        Screen.Trash -> TrashScreen(vm)
                        Screen.Settings -> SettingsScreen(vm)
                        Screen.Backup -> BackupScreen(vm)
                        Screen.Password -> PasswordScreen(vm)
                        Screen.Folders -> FoldersScreen(vm)
                        is Screen.Editor -> key(top) { EditorScreen(vm, top) }
                    }
                }
            }
            // What's new dialog, shown on the notes tab when nothing is selected.
            val context = LocalContext.current
            // WhatsNew.check runs only on the first composition, and rememberSaveable keeps the
            // flag across recreation, so a dismissed dialog stays closed.
            var show by rememberSaveable { mutableStateOf(WhatsNew.check(context)) }
            // The dialog waits for the notes tab with nothing selected; dismissing it marks it
            // seen and hides it.
            if (show && top is Screen.Notes && vm.selected.isEmpty()) {
                WhatsNewDialog { WhatsNew.markSeen(context); show = false }
            }
        }
    }
}

@Composable
fun BottomNav(vm: AppVm, top: Screen) {
    val pal = LocalPal.current
    // navigationBarsPadding comes before height, so the 56 dp row sits above the system bar while
    // the bar colour extends under it.
    Row(
        Modifier.fillMaxWidth().background(pal.bar).navigationBarsPadding().height(56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        listOf(
            Triple(Screen.Notes, Icons.Default.StickyNote2, "Заметки"),
            Triple(Screen.Calendar, Icons.Default.CalendarMonth, "Календарь"),
            Triple(Screen.Search, Icons.Default.Search, "Поиск"),
            Triple(Screen.More, Icons.Default.Menu, "Ещё"),
        ).forEach { (tab, icon, label) ->
            val active = tab == top
            // weight(1f) gives the four tabs equal widths, and the whole column is the click
            // target; only the tab equal to the stack top is tinted with the accent colour.
            Column(
                Modifier.weight(1f).fillMaxHeight().clickable { vm.tab(tab) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(icon, label, tint = if (active) pal.accent else pal.sub)
                Text(label, color = if (active) pal.accent else pal.sub, fontSize = 10.sp, softWrap = false, maxLines = 1)
            }
        }
    }
}

@Composable
fun TopBar(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    val pal = LocalPal.current
    // The bar colour extends under the status bar and the 56 dp row sits below it. The title's
    // weight takes all the width left over by the back button and the actions slot.
    Row(
        Modifier.fillMaxWidth().background(pal.bar).statusBarsPadding().height(56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a back action, a 12 dp spacer keeps the title off the screen edge.
        if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Назад", tint = pal.text) }
        else Spacer(Modifier.width(12.dp))
        Text(title, Modifier.weight(1f), color = pal.sub, fontSize = 24.sp)
        actions()
    }
}

@Composable
fun ConsentScreen(vm: AppVm) {
    val pal = LocalPal.current
    // Starts checked and is held with remember, so a recreation resets it to checked.
    var agree by remember { mutableStateOf(true) }
    Column(
        Modifier.fillMaxSize().background(pal.bg).statusBarsPadding().navigationBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start,
    ) {
        Text("Добро пожаловать в ChibiNote", color = pal.text, fontSize = 24.sp)
        Spacer(Modifier.height(16.dp))
        Text("Приложение сообщает автору модель телефона, версию Android и версию приложения. Заметки, контакты и номер не передаются", modifier = Modifier.testTag("consentText"), color = pal.text, fontSize = 17.sp)
        Spacer(Modifier.height(16.dp))
        // Tapping the row or the checkbox toggles the same flag; the test tags let UI tests find
        // each control.
        Row(Modifier.fillMaxWidth().clickable { agree = !agree }.testTag("consentRow"), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(agree, onCheckedChange = { agree = it }, Modifier.testTag("consentCheck"))
            Text("Разрешить отправку", color = pal.text)
        }
        Text("Это можно изменить позже в Настройках.", color = pal.sub, fontSize = 13.sp)
        Spacer(Modifier.height(24.dp))
        Button(onClick = { vm.finishConsent(agree) }, Modifier.fillMaxWidth().testTag("consentContinue")) {
            Text("Продолжить")
        }
    }
}
