package com.daltaren.realtimesolar

import android.app.Application
import android.content.Context
import com.daltaren.realtimesolar.data.AppContainer
import com.daltaren.realtimesolar.data.Updater
import com.daltaren.realtimesolar.push.Channels

/** La aplicación: guarda el único [AppContainer] y crea los canales de notificación. */
class SolarApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        Updater.prefs = container.prefs
        Channels.ensure(this)
    }
}

/** La aplicación desde cualquier Context (actividades, servicios). */
val Context.solarApp: SolarApp get() = applicationContext as SolarApp
