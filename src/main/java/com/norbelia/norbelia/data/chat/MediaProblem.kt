/*
 * Names three kinds of media problem: TYPE, SIZE and LIMIT.
 */
package com.norbelia.norbelia.data.chat

enum class MediaProblem { TYPE, SIZE, LIMIT }
