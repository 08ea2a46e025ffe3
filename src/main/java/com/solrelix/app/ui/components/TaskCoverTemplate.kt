/*
 * Names the four task cover templates, in declaration order.
 */
package com.solrelix.app.ui.components

enum class TaskCoverTemplate {
    Quote,
    Note,
    Grid,
    Bold,
}
