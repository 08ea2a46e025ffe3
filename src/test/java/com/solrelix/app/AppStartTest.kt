/*
 * Launches MainActivity through StandInRule with and without a stored session and checks which
 * screen comes up; the empty compose rule starts nothing itself and only queries the launched
 * activity.
 */
package com.solrelix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solrelix.app.testing.StandInRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start: MainActivity opens on sign-in without a session, and on the square with a stored
 * one.
 */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * Order 0 makes StandInRule the outer rule, so it is set up before the compose rule and torn
     * down after it.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun withoutSessionTheSignInScreenOpens() {
        standIn.launch().use {
            compose.onNodeWithText("登录后开始接单与发布任务").assertIsDisplayed()
        }
    }

    @Test
    fun restoredSessionOpensTheSquare() {
        standIn.register("13800000009")
        // The session is stored before launch, so the activity starts with it.
        standIn.storeSession(standIn.login("13800000009"))
        standIn.launch().use {
            compose.onNodeWithContentDescription("搜索任务").assertIsDisplayed()
        }
    }
}
