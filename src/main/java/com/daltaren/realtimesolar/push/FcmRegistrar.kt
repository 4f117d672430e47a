package com.daltaren.realtimesolar.push

import android.content.Context
import android.os.Build
import com.daltaren.realtimesolar.data.Prefs
import com.daltaren.realtimesolar.data.RegisterReq
import com.daltaren.realtimesolar.data.Repository
import com.daltaren.realtimesolar.data.Updater

/** Guarda el token de FCM y, con la sesión iniciada, registra el teléfono en el servidor. */
class FcmRegistrar(private val app: Context, private val prefs: Prefs, private val repo: Repository) {
    suspend fun onToken(token: String) {
        prefs.update { it.copy(fcmToken = token) }
        if (!prefs.current.loggedIn) return
        // Si falla, el token queda guardado y se registra en el próximo inicio de sesión.
        runCatching {
            repo.api().register(RegisterReq(token, prefs.current.deviceName, Build.MODEL, Updater.currentName(app)))
        }
    }
}
