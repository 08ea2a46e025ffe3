package com.solrelix.app.data.repo

private const val JPEG_QUALITY = 80
private const val MAX_IMAGE_DIMENSION = 1600
/**
 * Source files may be up to 50 MiB, and uploads are capped at 5 MiB.
 */
private const val MAX_SOURCE_IMAGE_BYTES = 50L * 1024L * 1024L
private const val MAX_UPLOAD_IMAGE_BYTES = 5 * 1024 * 1024
