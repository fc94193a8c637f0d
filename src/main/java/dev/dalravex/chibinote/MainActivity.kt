package dev.dalravex.chibinote

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import dev.dalravex.chibinote.upd.Updater

class MainActivity : ComponentActivity() {
    private val vm: AppVm by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Самообновление.
        Updater.start(this)

        // открыть заметку по id из интента
        intent.getLongExtra("open_note", -1L).takeIf { it > 0 }?.let { vm.go(Screen.Editor(it)) }

        // «Новая заметка» из интента.
        if (intent.getBooleanExtra("new_note", false)) vm.go(Screen.Editor(0, 0))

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

        setContent { App(vm) }
    }

    override fun onResume() {
        super.onResume()
        vm.syncNow(false)
        Telemetry.maybeReport(this)
    }
}
