package com.daltaren.realtimesolar.ui

import com.daltaren.realtimesolar.data.AppContainer

/** Vuelve a leer la lectura en vivo y la previsión. */
suspend fun refreshAll(container: AppContainer) {
    container.repo.fetchLive()
    container.repo.fetchForecast()
}
