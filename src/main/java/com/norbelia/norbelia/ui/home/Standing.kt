package com.norbelia.norbelia.ui.home

/** Whether the current member owes, is owed, or is settled. */
internal enum class Standing { Debtor, Creditor, Even }
