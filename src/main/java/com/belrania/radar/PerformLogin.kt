/*
 * Logs in with the state's username and password, stores the credentials and then the token, loads
 * the account, and writes it into _state; any exception becomes accountError instead.
 */
package com.belrania.radar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.performLogin(current: UiState) {
    try {
        val username = current.username
        val password = current.password
        // Credentials are saved before the network call, so they remain stored even when login
        // fails.
        store.setCredentials(username, password)
        // Network calls run on Dispatchers.IO, and the state updates happen back in the caller's
        // context.
        val token = withContext(Dispatchers.IO) {
            api.login(username, password)
        }
        store.setToken(token)
        val account = withContext(Dispatchers.IO) {
            api.account(token)
        }
        _state.value = _state.value.copy(
            notice = "登录成功",
            token = token,
            account = account,
            accountLoading = false,
            accountError = "",
        )
    } catch (e: Exception) {
        _state.value = _state.value.copy(
            accountLoading = false,
            accountError = e.message ?: e.javaClass.simpleName,
        )
    }
}
