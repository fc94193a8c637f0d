package dev.dalravex.chibinote

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.work.impl.WorkManagerImpl
import dev.dalravex.chibinote.upd.Updater

/**
 * Robolectric gives each test a new Application, but statics live on: the Room singleton, the
 * updater, WorkManager with its shared network callback (which registers with a new
 * ConnectivityManager only while it holds no request), and lifecycle's AndroidViewModelFactory
 * singleton, which would build the next test's AppVm on the previous test's Application.
 */
fun resetApp() {
    AppDb.resetForTests()
    Updater.resetForTests()
    for ((c, f) in listOf(AndroidViewModelFactory::class.java to "_instance", WorkManagerImpl::class.java to "sDefaultInstance"))
        c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
    val net = Class.forName("androidx.work.impl.constraints.SharedNetworkCallback")
    fun field(n: String) = net.getDeclaredField(n).apply { isAccessible = true }
    (field("requests").get(null) as MutableMap<*, *>).clear()
    field("capabilitiesInitialized").set(null, false)
}
