/*
 * Loads account details by passing the saved token to the view model's api.
 */
package com.belrania.radar

import com.belrania.radar.data.AccountInfo

suspend fun fetchAccount(
    model: MainViewModel,
    savedToken: String,
): AccountInfo {
    return model.api.account(savedToken)
}
