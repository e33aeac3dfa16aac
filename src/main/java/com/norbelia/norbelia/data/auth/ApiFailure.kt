package com.norbelia.norbelia.data.auth

/**
 * A failed response, distilled to what the UI asks about: the status, and the
 * error `code` from the response body, if any.
 */
class ApiFailure(val status: Int, val code: String? = null) : Exception("HTTP $status")
