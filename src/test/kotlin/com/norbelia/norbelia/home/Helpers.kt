package com.norbelia.norbelia.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import com.norbelia.norbelia.StandIn
import com.norbelia.norbelia.data.api.models.Expense
import dagger.hilt.internal.GeneratedComponentManagerHolder
import dagger.internal.Provider
import java.util.UUID

/** The app's own Hilt singleton of type [T] (as the app itself holds it). */
inline fun <reified T> StandIn.singleton(): T {
    val component = (context as GeneratedComponentManagerHolder).componentManager().generatedComponent()
    val field = component.javaClass.declaredFields.first { "<${T::class.java.name}>" in it.genericType.typeName }
    field.isAccessible = true
    return (field.get(component) as Provider<*>).get() as T
}

/** A 50,000 expense [by] pays for himself and [with], added through the API. */
fun StandIn.expense(by: UUID, trip: UUID, vararg with: UUID) = call<Expense>(by, "POST", "v1/trips/$trip/expenses",
    """{"title":"benzin","amount":50000,"payer_id":"$by","split_mode":"equal","participants":[${(with.toList() + by).joinToString { "\"$it\"" }}]}""")

/** A tap as the user makes it, wherever the node is scrolled (the bottom bar floats over content). */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
