package dev.dalravex.chibinote

import android.app.Application
import androidx.work.Configuration

/** Starts WorkManager on demand: there is no manifest merger to add its startup provider. */
class NotesApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
