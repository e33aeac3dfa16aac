package com.norbelia.norbelia.ui.expenses

/** What is wrong with a draft. */
enum class ExpenseProblem { TITLE, AMOUNT, PARTICIPANTS, SHARE_MISSING, SHARE_TOTAL }
