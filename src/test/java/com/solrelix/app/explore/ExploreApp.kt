package com.solrelix.app.explore

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solrelix.app.testing.StandInRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start: MainActivity under Robolectric against the stand-in server, driven by the steps in
 * -Dexplore.steps (separated by ";"): print, click:TEXT, clickdesc:DESCRIPTION, scroll:TEXT,
 * swipeup, type:FIELD TEXT=>VALUE ({captcha} and {sms} type the stand-in's last codes), wait:MS.
 * The screen's semantics tree is printed after every step.
 * Not part of the normal test pass (see the README).
 */
@RunWith(AndroidJUnit4::class)
class ExploreApp {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun explore() {
        println("stand-in server: ${standIn.server.baseUrl}")
        // -Dexplore.user=MOBILE registers that account (password abc12345) before the start.
        System.getProperty("explore.user")?.let { standIn.register(it) }
        val scenario = standIn.launch()
        val steps = System.getProperty("explore.steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }
        compose.waitForIdle()
        printScreen("start")
        for (step in steps) {
            val (verb, argument) = step.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                // A shown dialog covers the screen, so a control that is in the dialog is tapped there.
                "click" -> compose.onAllNodes(hasText(argument) and hasClickAction() and hasAnyAncestor(isDialog())).let { inDialog ->
                    if (inDialog.fetchSemanticsNodes().isEmpty()) compose.onAllNodesWithText(argument)[0] else inDialog[0]
                }.performClick()
                "clickdesc" -> compose.onNodeWithContentDescription(argument).performClick()
                "scroll" -> compose.onNodeWithText(argument).performScrollTo()
                "swipeup" -> compose.onAllNodes(isRoot())[0].performTouchInput { swipeUp() }
                "type" -> {
                    val (field, value) = argument.split("=>", limit = 2)
                    compose.onNodeWithText(field).performTextInput(standInCode(value))
                }
                "wait" -> Thread.sleep(argument.toLong())
                "print" -> Unit
                else -> error("unknown step: $step")
            }
            compose.waitForIdle()
            Thread.sleep(300)
            compose.waitForIdle()
            printScreen(step)
        }
        scenario.close()
    }

    /** {captcha}: the code of the captcha shown last; {sms}: the SMS code sent last; else [value] itself. */
    private fun standInCode(value: String): String = synchronized(standIn.server.store) {
        when (value) {
            "{captcha}" -> standIn.server.store.captchas.values.last().code
            "{sms}" -> standIn.server.store.smsCodes.values.maxBy { it.sentAt }.code
            else -> value
        }
    }

    private fun printScreen(title: String) {
        println("===== $title =====")
        // A dialog is a second root, so every root is printed.
        val roots = compose.onAllNodes(isRoot())
        for (index in roots.fetchSemanticsNodes().indices) println(roots[index].printToString())
        println("SMS codes sent: ${standIn.server.sentSmsCodes}")
    }
}
