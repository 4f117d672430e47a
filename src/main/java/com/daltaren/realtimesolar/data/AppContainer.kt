/*
 * Builds the shared objects from the application context, in declaration order, because each later
 * object takes earlier ones; the same Prefs instance goes to the provider, the repository and the
 * registrar.
 */
package com.daltaren.realtimesolar.data

import android.content.Context

import com.daltaren.realtimesolar.push.FcmRegistrar

/**
 * Manual dependency container.
 */
class AppContainer(ctx: Context) {
    private val app = ctx.applicationContext
    val prefs = Prefs(app)
    val provider = ApiProvider(prefs)
    val repo = Repository(app, prefs, provider)
    val fcm = FcmRegistrar(app, prefs, repo)
}
