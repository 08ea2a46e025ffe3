/*
 * A server record of an uploaded image; expiresAt stays null unless it is provided.
 */
package com.solrelix.app.ui

data class UploadedTaskImage(
    val id: Int,
    val url: String,
    val status: String,
    val expiresAt: String? = null
)
