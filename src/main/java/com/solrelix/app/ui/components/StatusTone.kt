/*
 * Names the five tones a status display can take, from Info to Muted.
 */
package com.solrelix.app.ui.components

enum class StatusTone {
    Info,
    Positive,
    Attention,
    Negative,
    Muted,
}
