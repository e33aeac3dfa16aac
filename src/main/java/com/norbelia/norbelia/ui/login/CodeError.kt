/*
 * Lists five named failure kinds; the entries carry no data.
 */
package com.norbelia.norbelia.ui.login

enum class CodeError { INVALID, EXPIRED, TOO_MANY, NETWORK, SERVER }
