/*
 * Keeps the app's login and connection settings in one Preferences DataStore and exposes them as
 * suspend getters and setters. Each getter reads a single current snapshot with data.first() and
 * falls back to a default when the key is absent. Each setter or clear runs as one edit
 * transaction.
 */
package com.belrania.radar.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** 应用唯一的偏好存储（filesDir/datastore/settings.preferences_pb）。 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsStore(context: Context) {
    // These string names are the keys saved on disk, so renaming one makes values already stored
    // under the old name unreadable.
    private object K {
        val token = stringPreferencesKey("token")
        val username = stringPreferencesKey("username")
        val password = stringPreferencesKey("password")
        val nodeId = stringPreferencesKey("node_id")
        val dns = stringPreferencesKey("dns")
        val autoReconnect = booleanPreferencesKey("auto_reconnect")
    }

    // Uses the application context, so the store is not tied to whatever shorter-lived context the
    // caller passes in.
    private val store = context.applicationContext.dataStore

    // A missing key yields "", so callers cannot tell an unset value from an empty string that was
    // saved.
    suspend fun token(): String = store.data.first()[K.token] ?: ""
    suspend fun username(): String = store.data.first()[K.username] ?: ""
    suspend fun password(): String = store.data.first()[K.password] ?: ""
    suspend fun nodeId(): String = store.data.first()[K.nodeId] ?: ""
    suspend fun dns(): String = store.data.first()[K.dns] ?: ""
    // An unset flag reads as true, which differs from the empty-string default of the other
    // getters.
    suspend fun autoReconnect(): Boolean = store.data.first()[K.autoReconnect] ?: true

    suspend fun setCredentials(username: String, password: String) {
        // Both fields are written in one transaction, so a reader never sees a new username paired
        // with the old password.
        store.edit {
            it[K.username] = username
            it[K.password] = password
        }
    }

    suspend fun setToken(token: String) {
        store.edit { it[K.token] = token }
    }

    suspend fun setNodeId(id: String) {
        store.edit { it[K.nodeId] = id }
    }

    suspend fun setDns(dns: String) {
        store.edit { it[K.dns] = dns }
    }

    suspend fun setAutoReconnect(value: Boolean) {
        store.edit { it[K.autoReconnect] = value }
    }

    /** Removes the token together with the stored username and password. */
    suspend fun clearCredentials() {
        store.edit {
            it.remove(K.token)
            it.remove(K.username)
            it.remove(K.password)
        }
    }

    /** Removes only the token, keeping the stored credentials. */
    suspend fun clearToken() {
        store.edit { it.remove(K.token) }
    }
}
