package com.elredex.core.network

import java.io.IOException

/** A server answered with the non-2xx status [code]; sync and login map 401/403 to "wrong credentials". */
class HttpStatusException(val code: Int, message: String = "HTTP $code") : IOException(message)
