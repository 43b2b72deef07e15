package com.belrania.radar.core

import android.os.ParcelFileDescriptor

/**
 * A TUN device's ParcelFileDescriptor together with its raw fd.
 */
data class TunSession(
    val pfd: ParcelFileDescriptor,
    val fd: Int,
)
