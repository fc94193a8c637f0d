package dev.dalravex.chibinote

import androidx.lifecycle.ViewModelProvider
import dev.dalravex.chibinote.upd.Updater

/**
 * Robolectric gives each test a new Application, but statics live on: the Room singleton, the
 * updater, and lifecycle's AndroidViewModelFactory singleton, which would build the next test's
 * AppVm on the previous test's Application.
 */
fun resetApp() {
    AppDb.resetForTests()
    Updater.resetForTests()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
