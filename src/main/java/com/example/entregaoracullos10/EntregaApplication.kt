package com.example.entregaoracullos10

import android.app.Application
import androidx.work.Configuration

/** Hands WorkManager its configuration on demand, as no library initialiser runs here. */
class EntregaApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
