package com.belrania.radar

import com.belrania.radar.data.TunnelStatus
import kotlinx.coroutines.flow.FlowCollector

class StatusStateCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<TunnelStatus> {
    override suspend fun emit(value: TunnelStatus) {
        // Only the tunnel status is replaced; every other field of the state is kept.
        viewModel._state.value = viewModel._state.value.copy(tunnel = value)
    }
}
