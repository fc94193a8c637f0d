package dev.dalravex.chibinote

import androidx.compose.runtime.Composable

// PLACEHOLDER (helper A replaces)
@Composable fun NotesScreen(vm: AppVm) { TopBar("Заметки") }
@Composable fun EditorScreen(vm: AppVm, s: Screen.Editor) { TopBar("Заметка", { vm.back() }) }
