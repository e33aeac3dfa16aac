/*
 * Three trip fields a problem can concern: name, destination, days.
 */
package com.norbelia.norbelia.ui.trips

enum class TripProblem { NAME, DESTINATION, DAYS }
