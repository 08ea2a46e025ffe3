/*
 * Pairs decoded announcements with a total count; decoding fails if either is missing.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementResponse(
    val list: List<Announcement>,
    val total: Int
)
