/*
 * Names the three sheets the home screen can show.
 */
package com.norbelia.norbelia.ui.home

enum class HomeSheet { Expense, Poll, Members }
