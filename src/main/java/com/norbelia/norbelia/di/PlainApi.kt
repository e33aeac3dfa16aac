package com.norbelia.norbelia.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention

/** Qualifies the no-bearer API stack used for unauthenticated calls. Every
 *  other injection site gets the bearer client covered by [TokenAuthenticator]. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class PlainApi
