/*
 * Drives password sign-in through the Compose UI of an activity launched by StandInRule, then
 * checks the result on screen, in the app's shared preferences and in the server's session store.
 * Each test registers its account first and launches inside use, so the scenario is closed before
 * preferences are read. Text entry and the submit tap go through the signIn helper.
 */
package com.solrelix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solrelix.app.testing.StandInRule
import com.solrelix.app.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Sign-in by password against the stand-in server: success and its session across a restart, the
 * server's refusal, and the app's own check of empty fields.
 */
@RunWith(AndroidJUnit4::class)
class SignInTest {
    /**
     * Order 0 makes this the outer rule, so the server exists before the compose rule starts and
     * is still there after it ends.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun signIn(mobile: String, password: String) {
        compose.onNodeWithText("手机号").performTextInput(mobile)
        compose.onNodeWithText("密码").performTextInput(password)
        // onAllNodes is used and the first match is clicked, so the tap still works when the label
        // appears more than once.
        compose.onAllNodesWithText("登录")[0].performClick()
    }

    @Test
    fun passwordSignInLandsOnTheSquareAndSurvivesARestart() {
        val userId = standIn.register("13800000001", nickname = "阿明")
        standIn.launch().use {
            signIn("13800000001", "abc12345")
            // Waits up to 10 seconds for the signed-out prompt to leave the tree, which is how the
            // test knows the login has completed.
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("登录后开始接单与发布任务").fetchSemanticsNodes().isEmpty()
            }
            compose.onNodeWithContentDescription("搜索任务").assertIsDisplayed()
        }
        // The stored user_id must equal the id that register returned; 0 is only the default when
        // the key is absent.
        assertEquals(userId, standIn.preferences().getInt("user_id", 0))
        // This second launch has no sign-in steps, so the search control shows only if the session
        // from the first launch is restored.
        standIn.launch().use {
            compose.onNodeWithContentDescription("搜索任务").assertIsDisplayed()
        }
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndStays() {
        standIn.register("13800000002")
        standIn.launch().use {
            signIn("13800000002", "wrong1234")
            compose.waitForText("手机号或密码错误")
            compose.onNodeWithText("登录后开始接单与发布任务").assertIsDisplayed()
        }
        // A refused login must leave no access_token in preferences.
        assertNull(standIn.preferences().getString("access_token", null))
    }

    @Test
    fun emptyFieldsAreRefusedBeforeAnyRequest() {
        standIn.launch().use {
            compose.onAllNodesWithText("登录")[0].performClick()
            compose.onNodeWithText("请输入手机号").assertIsDisplayed()
            compose.onNodeWithText("请输入密码").assertIsDisplayed()
        }
        // Read under the store's lock; zero sessions means the empty-field check stopped the app
        // before any login reached the server.
        assertEquals(0, synchronized(standIn.server.store) { standIn.server.store.sessions.size })
    }
}
