/*
 * Shows the installed version in a settings card and runs a manual update flow. A check fetches
 * the latest release off the main thread, and a newer versionCode brings up a download button. The
 * download is queued with DownloadManager, polled once per second, and installation starts on
 * success. UpdateCard holds every piece of state as Compose state and passes setter lambdas to
 * checkForUpdate, which writes results back through them. queryOne reduces a download's cursor
 * status to a (done, failed) pair for the polling loop.
 */
package com.daltaren.realtimesolar.ui.settings

import android.app.DownloadManager
import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.daltaren.realtimesolar.data.AppContainer
import com.daltaren.realtimesolar.data.AppRelease
import com.daltaren.realtimesolar.data.Updater
import com.daltaren.realtimesolar.ui.common.GhostButton
import com.daltaren.realtimesolar.ui.common.HudCard
import com.daltaren.realtimesolar.ui.common.SectionTitle
import com.daltaren.realtimesolar.ui.theme.LocalSolarColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tarjeta de actualización manual: busca una versión nueva cuando el usuario pulsa
 * "Buscar actualización", descarga la APK con el DownloadManager y lanza la instalación
 * con [Updater.install].
 */
@Composable
fun UpdateCard(container: AppContainer) {
    val colors = LocalSolarColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the system service is looked up once per composition instead of on every
    // recomposition.
    val dm = remember { context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager }
    // This installed versionCode is the threshold for both check paths; a release counts as new
    // only when its code is strictly greater.
    val current = remember { Updater.currentCode(context) }
    val currentName = remember { Updater.currentName(context) }

    var checking by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    var release by remember { mutableStateOf<AppRelease?>(null) }
    var readyToInstall by remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }
    // This id is the key of the polling effect below. Assigning a new id cancels any running loop
    // and starts one for that download; null means there is nothing to poll.
    var downloadId by remember { mutableStateOf<Long?>(null) }

    // Al abrir, si hay una actualización pendiente guardada, vuelve a comprobar.
    LaunchedEffect(Unit) {
        // The key is Unit, so this runs once when the card enters composition and reads the
        // preferences snapshot only at that moment.
        if (container.prefs.current.pendingUpdate.isNotEmpty()) {
            checkForUpdate(scope, { checking = it }, { msg = it }, { release = it }, { readyToInstall = it }, current, container)
        }
    }

    // Only reached from the button while readyToInstall is false, so it does not reset that flag.
    fun download(r: AppRelease) {
        downloading = true
        msg = null
        // Encola la descarga y recuerda su id; [queryOne] consultará su estado.
        downloadId = Updater.enqueue(context, dm, r)
    }

    // Mientras se descarga: sondea el DownloadManager hasta que termine o falle.
    LaunchedEffect(downloadId) {
        // Runs on first composition too, when no download exists yet, so a null id simply ends the
        // effect.
        val id = downloadId ?: return@LaunchedEffect
        while (true) {
            val (done, failed) = queryOne(dm, id)
            if (done) {
                // readyToInstall is set before installing, so that if install reports false the
                // button switches to "Instalar" and the user can retry without downloading again.
                downloading = false; readyToInstall = true
                // Lanza la instalación; si no se puede, pide permitir apps desconocidas.
                if (!Updater.install(context)) {
                    msg = "Permite \"instalar apps desconocidas\" y pulsa Instalar."
                }
                break
            }
            // readyToInstall stays false here, so the button offers the download again.
            if (failed) { downloading = false; msg = "Falló la descarga."; break }
            // Because delay is a suspension point, leaving composition cancels the loop here
            // instead of letting it poll forever.
            delay(1_000)
        }
    }

    HudCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("Aplicación")
            Text(
                "Instalada: v$currentName",
                style = MaterialTheme.typography.bodySmall, color = colors.muted
            )

            // Copied to a local val because the delegated state property cannot be smart-cast
            // after the null check.
            val r = release
            if (r != null) {
                Text(
                    "Nueva versión disponible: v${r.versionName}",
                    style = MaterialTheme.typography.bodyMedium, color = colors.solar,
                    fontWeight = FontWeight.Medium
                )
                if (r.notes.isNotBlank()) {
                    Text(r.notes, style = MaterialTheme.typography.bodySmall, color = colors.muted)
                }
                if (downloading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Descargando actualización\u2026", style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    // A single button serves both steps. It downloads first, and once the poll
                    // marks the file ready, the same button relaunches installation.
                    Button(
                        onClick = { if (readyToInstall) Updater.install(context) else download(r) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp)
                    ) { Text(if (readyToInstall) "Instalar" else "Actualizar a v${r.versionName}") }
                }
            } else {
                // Shown only while no release is known, and the !checking guard stops a second
                // check from starting while one is in flight.
                GhostButton(
                    text = if (checking) "Comprobando\u2026" else "Buscar actualización",
                    onClick = {
                        if (!checking) checkForUpdate(scope, { checking = it }, { msg = it },
                            { release = it }, { readyToInstall = it }, current, container)
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Placed outside the release branch, so errors and status text appear in both states
            // of the card.
            msg?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.muted) }
        }
    }
}

/** Consulta una descarga en el DownloadManager. Devuelve (hecha, fallida). */
private fun queryOne(dm: DownloadManager, id: Long): Pair<Boolean, Boolean> {
    // A query error or a null cursor yields (false, false), so the caller keeps polling; an empty
    // cursor (the download was cancelled or removed) counts as failed, so the user can retry.
    runCatching {
        dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
            if (c.moveToFirst()) {
                return when (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                    DownloadManager.STATUS_SUCCESSFUL -> true to false
                    DownloadManager.STATUS_FAILED -> false to true
                    else -> false to false
                }
            }
            return false to true
        }
    }
    return false to false
}

/**
 * Resets state synchronously before launching, so the card at once shows "Comprobando…" and hides
 * any earlier release. The scope belongs to the card, so leaving composition cancels the check.
 * Example: with current = 12, a fetched versionCode of 13 sets the release, while 12 or 11 shows
 * the up-to-date message.
 */
private fun checkForUpdate(
    scope: CoroutineScope,
    setChecking: (Boolean) -> Unit, setMsg: (String?) -> Unit,
    setRelease: (AppRelease?) -> Unit, setReady: (Boolean) -> Unit,
    current: Int, container: AppContainer
) {
    setChecking(true); setMsg(null); setRelease(null); setReady(false)
    scope.launch {
        // Any exception from fetch becomes null and ends in the "No se pudo comprobar." branch
        // instead of crashing the coroutine.
        val rel = withContext(Dispatchers.IO) { runCatching { Updater.fetch(container.repo.client) }.getOrNull() }
        setChecking(false)
        when {
            rel == null -> setMsg("No se pudo comprobar.")
            rel.versionCode > current -> setRelease(rel)
            else -> {
                setMsg("Estás en la última versión.")
                // Clearing it stops the effect that runs on opening from starting another
                // automatic check next time.
                container.prefs.update { it.copy(pendingUpdate = "") } // borra la actualización pendiente
            }
        }
    }
}
