package com.daltaren.realtimesolar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.daltaren.realtimesolar.data.AppContainer
import com.daltaren.realtimesolar.ui.common.SectionTitle
import com.daltaren.realtimesolar.ui.theme.LocalSolarColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Inicio de sesión: servidor, clave de la app y nombre de este teléfono. */
@Composable
fun LoginScreen(container: AppContainer, onLoggedIn: () -> Unit) {
    val c = LocalSolarColors.current
    // Navigation after the login call must run on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val saved = container.prefs.current
    var url by remember { mutableStateOf(saved.baseUrl) }
    var key by remember { mutableStateOf("") }
    var name by remember { mutableStateOf(saved.deviceName) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().background(c.background).systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Realtime Solar", style = MaterialTheme.typography.headlineMedium, color = c.text)
        SectionTitle("Conectar con el servidor", c.solar)
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Servidor") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        OutlinedTextField(key, { key = it }, Modifier.fillMaxWidth(), label = { Text("Clave de la app") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nombre de este teléfono") }, singleLine = true)
        Button(
            onClick = {
                busy = true; error = null
                scope.launch {
                    error = container.repo.login(url, key, name)
                    if (error == null) {
                        // El token que llegó antes de iniciar sesión se registra ahora.
                        container.prefs.current.fcmToken.takeIf { it.isNotEmpty() }?.let { container.fcm.onToken(it) }
                        onLoggedIn()
                    }
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Entrando…" else "Entrar") }
        error?.let { Text(it, color = c.danger, style = MaterialTheme.typography.bodyMedium) }
    }
}
