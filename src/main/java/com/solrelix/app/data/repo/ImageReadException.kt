package com.solrelix.app.data.repo

/**
 * Thrown by BountyRepository when a picked image cannot be read or made small enough to upload.
 */
internal class ImageReadException(message: String) : IllegalStateException(message)
