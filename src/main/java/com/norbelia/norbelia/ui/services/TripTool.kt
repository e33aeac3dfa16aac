package com.norbelia.norbelia.ui.services

/** Trip planning sub-tool. */
enum class TripTool { PLAN, POLLS, PACKING }
