package dev.dalravex.chibinote

import androidx.compose.runtime.Composable

// PLACEHOLDER (helper B replaces)
@Composable fun SettingsScreen(vm: AppVm) { TopBar("Настройки", { vm.back() }) }
@Composable fun PasswordScreen(vm: AppVm) { TopBar("Пароль", { vm.back() }) }
@Composable fun BackupScreen(vm: AppVm) { TopBar("Резервная копия", { vm.back() }) }
