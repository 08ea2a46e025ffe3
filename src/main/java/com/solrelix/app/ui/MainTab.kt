/*
 * Five main tabs, each pairing a route string with a Chinese display label.
 */
package com.solrelix.app.ui

enum class MainTab(val route: String, val label: String) {
    Square("square", "任务广场"),
    Published("published", "已发布"),
    Publish("publish", "发布"),
    Orders("orders", "接单"),
    Profile("profile", "我的"),
}
