package com.norbelia.norbelia.ui.theme
