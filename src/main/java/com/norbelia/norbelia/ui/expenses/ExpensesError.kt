package com.norbelia.norbelia.ui.expenses

/** Why loading expenses failed. */
enum class ExpensesError { NETWORK, SERVER }
