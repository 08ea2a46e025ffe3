package com.solrelix.app.ui.components

import com.solrelix.app.data.repo.apiBaseUrl

import java.net.URI

/**
 * Makes a media path from the server loadable: a relative path ("uploads/a.jpg" or
 * "/uploads/a.jpg") is resolved against the API base URL the way a browser resolves a link, and a
 * URL that already has a scheme (http, https, content, file) is returned unchanged. A null or blank
 * value, or one that is not a valid URI, gives null, which callers treat as "no image".
 */
fun absoluteMediaUrl(url: String?): String? {
    val trimmed = url?.trim()
    if (trimmed.isNullOrEmpty()) return null
    return runCatching { URI(apiBaseUrl()).resolve(trimmed).toString() }.getOrNull()
}
