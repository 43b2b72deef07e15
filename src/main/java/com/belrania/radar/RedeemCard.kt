/*
 * Redeems a card code through the api for the given token, with surrounding whitespace trimmed
 * from the code first.
 */
package com.belrania.radar

import com.belrania.radar.data.RedeemResult

fun MainViewModel.redeemCard(token: String, card: String): RedeemResult {
    return api.redeem(token, card.trim())
}
