/*
 * Checks four device settings that alarm-style notifications depend on, and builds the Settings
 * intents a user needs to grant each one. check() reads every setting inside runCatching and
 * treats any failure as granted. The intent builders are passed to open(), which launches them and
 * falls back to the app's details page.
 */
package com.daltaren.realtimesolar.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

object AlarmRequirements {

    data class Status(
        val notifications: Boolean, // app notifications allowed
        val fullScreen: Boolean,    // full-screen / "alarm" intents allowed (critical on 14+)
        val battery: Boolean,       // ignoring battery optimizations (whitelisted)
        val dnd: Boolean,           // notification-policy access (best-effort)
    ) {
        /**
         * This is true only when all four flags are true, so a single missing grant makes it
         * false.
         */
        val allOk get() = notifications && fullScreen && battery && dnd
    }

    fun check(ctx: Context): Status {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val pm = ctx.getSystemService(PowerManager::class.java)
        val notifs = runCatching { NotificationManagerCompat.from(ctx).areNotificationsEnabled() }.getOrDefault(true)
        // Below API 34 there is no full-screen permission to query, so it is reported as granted.
        val fs = if (Build.VERSION.SDK_INT >= 34)
            runCatching { nm!!.canUseFullScreenIntent() }.getOrDefault(true) else true
        val bat = runCatching { pm!!.isIgnoringBatteryOptimizations(ctx.packageName) }.getOrDefault(true)
        val dnd = runCatching { nm!!.isNotificationPolicyAccessGranted }.getOrDefault(true)
        return Status(notifs, fs, bat, dnd)
    }

    /**
     * Builds the package: URI that the per-app Settings actions use to target this app.
     */
    private fun pkg(ctx: Context): Uri = Uri.parse("package:${ctx.packageName}")

    fun notificationsIntent(ctx: Context) =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)

    /**
     * Before API 34 this falls back to the app's notification settings screen.
     */
    fun fullScreenIntent(ctx: Context): Intent =
        if (Build.VERSION.SDK_INT >= 34) Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg(ctx))
        else notificationsIntent(ctx)

    fun batteryIntent(ctx: Context) =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg(ctx))

    fun dndIntent() = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)

    /** Open a Settings screen, falling back to the generic app page. */
    fun open(ctx: Context, intent: Intent) {
        // FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-Activity context, such as an
        // application context.
        val r = runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        if (r.isFailure) {
            // The fallback is also wrapped, so if it fails too, the error is swallowed and no
            // screen opens.
            runCatching {
                ctx.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg(ctx))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}
