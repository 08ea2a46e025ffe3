package com.solrelix.app.data.repo

/**
 * Private to this file, so only code here can throw or catch it.
 */
private class ImageReadException(message: String) : IllegalStateException(message)
