package com.norbelia.norbelia.home

import com.norbelia.norbelia.StandIn
import dagger.hilt.internal.GeneratedComponentManagerHolder
import dagger.internal.Provider

/** The app's own Hilt singleton of type [T] (as the app itself holds it). */
inline fun <reified T> StandIn.singleton(): T {
    val component = (context as GeneratedComponentManagerHolder).componentManager().generatedComponent()
    val field = component.javaClass.declaredFields.first { "<${T::class.java.name}>" in it.genericType.typeName }
    field.isAccessible = true
    return (field.get(component) as Provider<*>).get() as T
}
