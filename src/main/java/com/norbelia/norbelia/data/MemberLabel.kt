package com.norbelia.norbelia.data

import com.norbelia.norbelia.data.api.models.Member

/**
 * The label used to name a member: the username, or the display name when the username is
 * missing or blank. Null when both are blank.
 */
fun memberLabel(member: Member): String? =
    (member.username ?: "").ifBlank { member.displayName }.ifBlank { null }

@JvmName("memberLabelOf")
fun Member.memberLabel(): String? = memberLabel(this)
