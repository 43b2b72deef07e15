/*
 * Copies each emitted tunnel status straight into the view model's _directState, replacing its
 * previous value without any other state change.
 */
package com.belrania.radar

import com.belrania.radar.data.TunnelStatus
import kotlinx.coroutines.flow.FlowCollector

class DirectStatusCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<TunnelStatus> {
    override suspend fun emit(value: TunnelStatus) {
        viewModel._directState.value = value
    }
}
