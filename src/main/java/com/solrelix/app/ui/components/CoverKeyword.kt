package com.solrelix.app.ui.components

/** 封面的关键词 */
enum class CoverKeyword { Screenshot, Review, Survey, Action, Task }
