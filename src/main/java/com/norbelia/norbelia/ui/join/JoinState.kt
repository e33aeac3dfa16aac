package com.norbelia.norbelia.ui.join

import com.norbelia.norbelia.data.join.JoinPreview

/** Đọc lời mời, bước join, rồi kết quả. */
sealed interface JoinState {
    data object Loading : JoinState
    /** Lời mời không tồn tại (máy chủ trả 404). */
    data object Dead : JoinState
    /** Không tới được lời mời. */
    data object Offline : JoinState
    /**
     * Ready, Joining, Joined and Failed all keep the preview, so the trip stays shown while
     * joining and after it.
     */
    data class Ready(val preview: JoinPreview) : JoinState
    data class Joining(val preview: JoinPreview) : JoinState
    data class Joined(val preview: JoinPreview) : JoinState
    data class Failed(val preview: JoinPreview) : JoinState
}
