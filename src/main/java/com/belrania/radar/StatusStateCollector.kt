package com.belrania.radar

import com.belrania.radar.data.TunnelStatus
import kotlinx.coroutines.flow.FlowCollector

class StatusStateCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<TunnelStatus> {
    override suspend fun emit(value: TunnelStatus) {
        // Copies the whole state, so only status changes and the other fields are kept.
        viewModel._state.value = viewModel._state.value.copy(tunnel = value)
    }
}
