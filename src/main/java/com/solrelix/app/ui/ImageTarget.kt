/*
 * Enumerates two image targets, Description and Requirement, for callers to tell apart.
 */
package com.solrelix.app.ui

enum class ImageTarget { Description, Requirement }
