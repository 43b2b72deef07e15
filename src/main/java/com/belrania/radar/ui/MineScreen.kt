/*
 * Renders the account page: a user card that changes with state.loggedIn, a settings card with
 * renew, update-check, about and logout rows, and two modal dialogs. Two screen-local flags,
 * showLogin and showRenew, decide which dialog is composed. The dialogs hold no account data apart
 * from the typed renew code; edits and submissions go to MainViewModel, and the resulting UiState
 * comes back in as parameters on the next recomposition. A caller can also open the login dialog
 * by changing loginRequest.
 */
package com.belrania.radar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrania.radar.MainViewModel
import com.belrania.radar.R
import com.belrania.radar.UiState
import com.belrania.radar.ui.theme.badRed
import com.belrania.radar.ui.theme.okGreen
import com.belrania.radar.ui.theme.textPrimary
import com.belrania.radar.ui.theme.textSecond

/** 我的：登录 / 剩余 / 续费 / 更新 / 关于 / 退出登录。 */
@Composable
fun MineScreen(
    state: UiState,
    viewModel: MainViewModel,
    onOpenAbout: () -> Unit,
    loginRequest: Int = 0,
) {
    // Both flags are kept with remember, so they survive recomposition but are reset when
    // MineScreen leaves composition.
    var showLogin by remember { mutableStateOf(false) }
    var showRenew by remember { mutableStateOf(false) }
    // The effect runs on first composition and again whenever loginRequest changes, and only
    // positive values open the dialog. With the default 0 nothing opens; moving from 0 to 1 opens
    // it. Passing the same number again does not restart the effect, so a caller must change the
    // value each time.
    LaunchedEffect(loginRequest) {
        if (loginRequest > 0) showLogin = true
    }

    val loggedIn = state.loggedIn
    val account = state.account

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = PAGE_PADDING),
    ) {
        ScreenTitle(stringResource(R.string.mine_title))
        Spacer(Modifier.height(CARD_GAP))

        // 用户信息卡片
        SettingsCard {
            if (!loggedIn) {
                SettingsRow(
                    title = stringResource(R.string.mine_not_login),
                    value = stringResource(R.string.mine_login),
                    valueColor = okGreen,
                    showDivider = false,
                    chevron = true,
                    onClick = { showLogin = true },
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    stringResource(R.string.mine_not_login_hint),
                    color = textSecond,
                    fontSize = 12.sp,
                )
                // The account error is shown in both branches, so a failed login stays visible on
                // the card after the dialog closes.
                if (state.accountError.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    ErrorText(state.accountError)
                }
            } else {
                // The literal fallback is used only when account or account.user is null, and then
                // only if state.username is blank. A blank account.user is replaced by
                // state.username as it is.
                Text(
                    text = account?.user?.ifBlank { state.username } ?: state.username.ifBlank { "已登录" },
                    color = textPrimary,
                    fontSize = 16.sp,
                )
                Spacer(Modifier.height(2.dp))
                // When no account object exists yet, a dash is shown after the label.
                Text(
                    "${stringResource(R.string.mine_expire_at)} ${account?.expireText ?: "-"}",
                    color = textSecond,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(8.dp))
                // The remaining-time text comes from viewModel.remainText, which is called only
                // when account is non-null.
                Text(
                    text = account?.let { viewModel.remainText(it) } ?: "—",
                    color = okGreen,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(stringResource(R.string.mine_remain), color = textSecond, fontSize = 13.sp)
                if (state.accountError.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    ErrorText(state.accountError)
                }
            }
        }

        Spacer(Modifier.height(CARD_GAP))

        // 功能与设置卡片
        SettingsCard {
            SettingsRow(
                title = stringResource(R.string.mine_renew),
                value = stringResource(R.string.mine_renew_hint),
                chevron = true,
                onClick = {
                    if (loggedIn) {
                        showRenew = true
                    } else {
                        // When logged out, the renew row opens the login dialog instead of the
                        // renew dialog, after notifying the view model through requireLogin.
                        viewModel.requireLogin(); showLogin = true
                    }
                },
            )
            // The row shows the current versionName and passes false to checkUpdate.
            SettingsRow(
                title = stringResource(R.string.mine_check_update),
                value = viewModel.versionName,
                chevron = true,
                onClick = { viewModel.checkUpdate(false) },
            )
            // The divider is drawn only when the logout row follows, so the last visible row in
            // the card never has one.
            SettingsRow(
                title = stringResource(R.string.mine_about),
                chevron = true,
                showDivider = loggedIn,
                onClick = onOpenAbout,
            )
            if (loggedIn) {
                SettingsRow(
                    title = stringResource(R.string.mine_logout),
                    titleColor = badRed,
                    showDivider = false,
                    onClick = { viewModel.logout() },
                )
            }
        }
    }

    // onConfirm starts the login and closes the dialog straight away without waiting for the
    // result. Success then shows up through state.loggedIn, and failure through accountError on
    // the card.
    if (showLogin) {
        LoginDialog(
            username = state.username,
            password = state.password,
            loading = state.accountLoading,
            error = state.accountError,
            onUsernameChange = viewModel::onUsernameChange,
            onPasswordChange = viewModel::onPasswordChange,
            onDismiss = { showLogin = false },
            onConfirm = {
                viewModel.login()
                showLogin = false
            },
        )
    }
    // The dialog closes only when redeem reports ok = true through its callback. On failure it
    // stays open and shows redeemError. Dismissing removes RenewDialog from composition, so its
    // typed code is cleared.
    if (showRenew) {
        RenewDialog(
            loading = state.redeeming,
            error = state.redeemError,
            onSubmit = { card ->
                viewModel.redeem(card) { ok ->
                    if (ok) showRenew = false
                }
            },
            onDismiss = { showRenew = false },
        )
    }
}

/**
 * The dialog is stateless: both fields show the values passed in and send each edit back through
 * the callbacks. While loading is true, back presses and taps outside are ignored, and both
 * buttons are disabled.
 */
@Composable
private fun LoginDialog(
    username: String,
    password: String,
    loading: Boolean,
    error: String,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        title = { Text("登录") },
        text = {
            Column {
                OutlinedTextField(
                    value = username,
                    onValueChange = onUsernameChange,
                    label = { Text(stringResource(R.string.mine_username)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    label = { Text(stringResource(R.string.mine_password)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                if (error.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = badRed, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !loading) {
                // The confirm label switches to the in-progress string while loading is true.
                Text(if (loading) stringResource(R.string.mine_logging_in) else stringResource(R.string.mine_login))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !loading) { Text("取消") }
        },
    )
}

/**
 * Unlike LoginDialog, the card code is held here and not in the view model; it is only passed out
 * through onSubmit(card). Submit is enabled only when loading is false and the code is not blank,
 * so a value of "  " leaves it disabled.
 */
@Composable
private fun RenewDialog(
    loading: Boolean,
    error: String,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The code starts empty each time the dialog enters composition, because showRenew = false
    // removes it.
    var card by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        title = { Text(stringResource(R.string.mine_renew)) },
        text = {
            Column {
                OutlinedTextField(
                    value = card,
                    onValueChange = { card = it },
                    label = { Text(stringResource(R.string.mine_renew_card)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.mine_renew_hint), color = textSecond, fontSize = 12.sp)
                // redeemError comes from the caller's state, so it reflects the most recent
                // attempt until the view model changes it.
                if (error.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = badRed, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(card) }, enabled = !loading && card.isNotBlank()) {
                // The label changes while a redeem is in progress, and the button stays disabled
                // until it finishes.
                Text(if (loading) "处理中…" else "兑换续费")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !loading) { Text("取消") }
        },
    )
}
