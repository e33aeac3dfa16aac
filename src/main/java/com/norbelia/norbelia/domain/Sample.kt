package com.norbelia.norbelia.domain
