package com.norbelia.norbelia.data.join

/** How a join link relates to the current user. */
enum class JoinStanding {
    /** No session access token. */
    NoAccount,

    /** They own this trip. */
    Owner,

    /** They're already a member. */
    Member,

    /** Signed in but not part of this trip yet. */
    New
}
