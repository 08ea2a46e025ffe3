/*
 * Carries the app's version-check payload, mapping snake_case JSON keys to properties; when a key
 * is absent, the optional fields fall back to null, empty or false.
 */
package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three version strings have no defaults, so decoding fails whenever any of them is missing.
 */
@Serializable
data class AppVersionInfo(
    @SerialName("current_version") val currentVersion: String,
    @SerialName("latest_version") val latestVersion: String,
    @SerialName("minimum_supported_version") val minimumSupportedVersion: String,
    @SerialName("download_url") val downloadUrl: String? = null,
    @SerialName("release_notes") val releaseNotes: String = "",
    @SerialName("update_available") val updateAvailable: Boolean = false,
    @SerialName("force_update") val forceUpdate: Boolean = false
)
