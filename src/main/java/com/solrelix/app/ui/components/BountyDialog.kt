package com.solrelix.app.ui.components

import androidx.compose.ui.window.DialogProperties

/**
 * App 统一的弹窗属性：**不允许点外部区域关闭**。
 */
val bountyDialogProperties = DialogProperties(dismissOnClickOutside = false)
