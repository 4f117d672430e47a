package com.daltaren.realtimesolar.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process; renaming "solar_prefs" orphans saved values.
 */
internal val Context.store: DataStore<Preferences> by preferencesDataStore("solar_prefs")
