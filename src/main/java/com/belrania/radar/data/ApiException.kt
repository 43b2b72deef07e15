/*
 * IOException carrying the HTTP status plus a user-facing message.
 */
package com.belrania.radar.data

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException(message)
