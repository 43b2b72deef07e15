/*
 * Looks up account info for a token through the view model's api, on the caller's thread.
 */
package com.belrania.radar

import com.belrania.radar.data.AccountInfo

fun MainViewModel.fetchAccountForLoad(token: String): AccountInfo {
    return api.account(token)
}
