@file:JvmName("TokenAuthKt")

package com.norbelia.norbelia.data.auth

/**
 * Same header name BearerInterceptor writes as a literal; keep both identical.
 */
private const val AUTHORIZATION = "Authorization"

/** HTTP statuses treated as a refused token. */
private val REFUSED = setOf(400, 401, 403)
