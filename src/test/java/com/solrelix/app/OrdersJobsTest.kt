/*
 * Drives the claimer's received-orders screen in MainActivity against the server held by
 * StandInRule, and checks both the Compose nodes and the MainViewModel state. Each test first
 * calls accounts(), then seeds tasks and sub-tasks through the API with claimed(), and only then
 * launches the app through openOrders. Reaching a status through claimed() replays the server's
 * own transitions. The server store is also touched by the app's background calls, so every read
 * or write of it here holds the store's lock. Time-based checks pin the server clock and advance
 * Robolectric's paused main looper with idleFor, so the app's timers and the server's deadlines
 * move in step.
 */
package com.solrelix.app

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solrelix.app.data.model.ApiResponse
import com.solrelix.app.data.model.AppealSubTaskRequest
import com.solrelix.app.data.model.CreateTaskRequest
import com.solrelix.app.data.model.LoginData
import com.solrelix.app.data.model.ReviewRejectRequest
import com.solrelix.app.data.model.SubmitSubTaskRequest
import com.solrelix.app.data.network.BountyApi
import com.solrelix.app.testing.StandInRule
import com.solrelix.app.testing.authorization
import com.solrelix.app.testing.waitForText
import com.solrelix.app.ui.MainAction
import com.solrelix.app.ui.MainViewModel
import com.solrelix.app.ui.receivedOrderBucket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Received orders through MainActivity against the stand-in server: the status tabs, submitting,
 * cancelling, appealing or confirming a rejection, the review countdown, the parent task and the
 * orders search; then the rules under them (status keys, quiet refresh, review countdown).
 */
@RunWith(AndroidJUnit4::class)
class OrdersJobsTest {
    /**
     * Order 0 makes this the outermost rule, so the server and its store are up before the Compose
     * rule starts and are still there after it finishes.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    /**
     * An empty rule launches no activity; openOrders starts MainActivity through standIn.launch(),
     * and this rule then finds that activity's composition.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Holds the PNG files written for the upload test; JUnit deletes the folder after each test.
     */
    @get:Rule(order = 2)
    val temp = TemporaryFolder()

    /**
     * Set only by accounts(); publish() and claimed() read both, so a test that seeds before
     * calling accounts() fails with an uninitialized lateinit.
     */
    private lateinit var publisher: LoginData
    private lateinit var claimer: LoginData

    /**
     * Runs one suspend BountyApi call on the test thread through the repository and returns the
     * unwrapped payload of type T.
     */
    private fun <T> api(call: suspend BountyApi.() -> ApiResponse<T>): T = runBlocking { standIn.repository.request(call) }

    /** The publisher and the claimer; the app starts signed in as the claimer. */
    private fun accounts() {
        // The publisher is registered and logged in only so its token can make API calls; its
        // session is never stored.
        standIn.register("13700000001", nickname = "发布人")
        publisher = standIn.login("13700000001")
        standIn.register("13700000002", nickname = "接单人")
        // The claimer's session is the stored one, so the launched app starts signed in as the
        // claimer.
        claimer = standIn.login("13700000002").also(standIn::storeSession)
    }

    /** A task of the publisher's whose payment the provider confirmed; returns its id. */
    private fun publish(title: String): Int {
        // Formats now plus a number of days as "yyyy-MM-dd HH:mm:ss". For example, at(2) is two
        // days from now, which keeps the claim deadline one day before the task deadline at(3).
        val at = { days: Long -> LocalDateTime.now().plusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) }
        // Three copies at 2.0 each; the card test later expects a "-¥0.20" fee line, which is 10%
        // of this unit price.
        val request = CreateTaskRequest(
            title = title, description = "$title 的说明", unitPrice = 2.0, totalCount = 3,
            claimDeadlineAt = at(2), deadlineAt = at(3), submitRequirement = "上传完成截图",
        )
        val id = api { createTask(publisher.authorization, request) }.taskId
        // Marks the order paid straight in the store, skipping payment so the task can be claimed.
        // The lock is held because server threads read the same map.
        synchronized(standIn.server.store) { standIn.server.store.tasks.getValue(id).orderStatus = "paid" }
        return id
    }

    /** The claimer claims a new task [title], taken through the API to [status]; returns the sub-task id. */
    private fun claimed(title: String, status: String = "pending_submit"): Int {
        // Every call publishes a fresh task, so each sub-task has its own parent task and title.
        val id = api { claimTask(claimer.authorization, publish(title)) }.subTaskId
        // Each status is reached by chaining the server's transitions. For example, "ended" is
        // submit, then reject, then confirmReject, and "appealed" is submit, then reject, then
        // appeal. A status that none of these checks matches leaves the claim at pending_submit.
        if (status == "invalid") api { cancelSubTask(claimer.authorization, id) }
        if (status in setOf("pending_review", "approved", "rejected_pending_confirm", "appealed", "ended")) {
            api { submitSubTask(claimer.authorization, id, SubmitSubTaskRequest("已完成：$title")) }
        }
        if (status == "approved") api { approveSubTask(publisher.authorization, id) }
        if (status in setOf("rejected_pending_confirm", "appealed", "ended")) {
            api { rejectSubTask(publisher.authorization, id, ReviewRejectRequest("截图看不清")) }
        }
        if (status == "appealed") api { appealSubTask(claimer.authorization, id, AppealSubTaskRequest("截图是清楚的")) }
        if (status == "ended") api { confirmReject(claimer.authorization, id) }
        return id
    }

    /**
     * getValue throws NoSuchElementException for an id the store does not hold.
     */
    private fun subTaskStatus(id: Int) = synchronized(standIn.server.store) { standIn.server.store.subTasks.getValue(id).status }

    /** Starts the app signed in as the claimer and opens the 接单 tab; a failure prints the screen. */
    private fun openOrders(block: (ActivityScenario<MainActivity>) -> Unit) = standIn.launch().use { scenario ->
        compose.onNodeWithText("接单").performClick()
        // Any assertion or timeout thrown inside the block first triggers a dump of every
        // semantics tree.
        try {
            block(scenario)
        } catch (e: Throwable) {
            // Stops the Compose test clock from advancing on its own, so printing the trees drives
            // no further frames.
            compose.mainClock.autoAdvance = false
            // runCatching keeps a failing dump from replacing the original error; the rethrow
            // below keeps that error as the test's failure.
            runCatching { dump() }
            throw e
        }
    }

    /**
     * Looks up the ViewModel with the activity as owner. ViewModelProvider returns the instance
     * already stored for that owner, so tests see the same state the screen renders.
     */
    private fun ActivityScenario<MainActivity>.viewModel(): MainViewModel {
        var viewModel: MainViewModel? = null
        // onActivity runs synchronously on the main thread, so the variable is set before the `!!`
        // below.
        onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
        return viewModel!!
    }

    /**
     * Matches substrings, so text that sits inside a longer label also counts as still present.
     * The check times out after 10 seconds.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /** Waits for [condition] on the app's state, running what the main looper has due meanwhile. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Runs every task already due on the paused main looper without moving its clock, so
        // server replies posted to the main thread reach the state before the condition is read.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * The one node with a vertical scroll range is the orders list; onNode fails if the screen
     * shows two scrollable nodes.
     */
    private val list get() = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    /**
     * Advances the main looper's clock by the given seconds and runs whatever falls due, which is
     * what drives the app's tickers and delays.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Prints every root, not only the activity's, because a dialog or popup has its own semantics
     * root.
     */
    private fun dump() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach {
        println(compose.onAllNodes(isRoot())[it].printToString())
    }

    /** Waits until a node whose text list holds exactly [text] shows. */
    private fun shows(text: String) = compose.waitUntil(10_000) {
        // Unlike gone(), this needs an exact text match.
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks through the node's click action: the small test screen leaves many buttons under the dock or below its edge. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Takes the first node with the label because the same text can also appear further down; for
     * example, "申诉" is also a card's button, at index 1.
     */
    private fun tab(label: String) = compose.onAllNodesWithText(label)[0]

    /** Swipes the list up until [text] shows (the next pages load on the way). */
    private fun scrollUntil(text: String) {
        // At most 12 swipes, checking before each one. Each swipe can trigger loading the next
        // page, and waitForIdle lets it settle before the next check.
        repeat(12) {
            if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
            list.performTouchInput { swipeUp() }
            compose.waitForIdle()
        }
        // If twelve swipes were not enough, this waits up to 10 more seconds and then fails.
        shows(text)
    }

    /**
     * The default "all" bucket is the unfiltered list; per-status buckets use the tab keys, where
     * "closed" stands for the 已结束 tab.
     */
    private fun MainViewModel.bucket(status: String = "all") = state.value.receivedOrderBucket(status)

    /**
     * first throws if that sub-task is not in the loaded list.
     */
    private fun MainViewModel.order(subTaskId: Int) = state.value.receivedOrders.first { it.subTaskId == subTaskId }

    @Test
    fun ordersTabsShowBadgesSwitchRefreshLoadMoreAndExpandACard() {
        accounts()
        (1..13).forEach { claimed("待交$it") }
        // Thirteen pending-submit claims plus one pending-review claim, which the tab badges must
        // show as 13 and 1.
        claimed("审核中任务", "pending_review")
        openOrders {
            compose.waitForText("审核中任务")
            // Label and count are matched on one node, so each badge is tied to its own tab.
            compose.onNode(hasText("待提交") and hasText("13")).assertIsDisplayed()
            compose.onNode(hasText("待审核") and hasText("1")).assertIsDisplayed()
            tab("待审核").performClick()
            gone("待交13")
            compose.waitForText("审核中任务")
            // A right swipe pages back to the tab before 待审核; there the pending-submit titles
            // return and the review one leaves.
            compose.onRoot().performTouchInput { swipeRight() }
            compose.waitForText("待交13")
            gone("审核中任务")
            // Claimed after the screen has loaded, so only the pull-down refresh below can bring
            // it in.
            claimed("新领任务")
            list.performTouchInput { swipeDown() }
            compose.waitForText("新领任务")
            // The list is newest first, so 待交1, the oldest of 15 pending claims, is at the bottom,
            // and reaching it may need further pages.
            scrollUntil("待交1")
            // Tapping the card expands it; the fee line shows 10% of 2.00 as -¥0.20.
            compose.onNodeWithText("待交1").tap()
            shows("任务奖励")
            compose.onNodeWithText("平台费（10.00%）").assertExists()
            compose.onNodeWithText("-¥0.20").assertExists()
            compose.onNodeWithText("领取时间").assertExists()
            compose.onNodeWithText("收起详情").assertExists()
        }
    }

    @Test
    fun submitSubTaskWithTextAndOneOfTwoImages() {
        accounts()
        val id = claimed("提交任务甲")
        openOrders { scenario ->
            compose.waitForText("提交任务甲")
            compose.onNodeWithText("提交任务").tap()
            compose.waitForText("提交子任务")
            compose.onNodeWithText("提交成果").assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextInput("已按要求完成并截图")
            compose.onNodeWithText("提交成果").assertIsEnabled()
            // Two 40×30 PNG files, passed on as file URIs.
            val images = (1..2).map { index ->
                File(temp.root, "shot$index.png").also { file ->
                    file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
                }.toURI().toString()
            }
            // The system photo picker is another app: its answer is sent as the picker callback would.
            scenario.viewModel().onAction(MainAction.UploadSubTaskAttachments(id, images))
            // Two delete icons mean both images were uploaded and shown.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("删除图片").fetchSemanticsNodes().size == 2 }
            // Deleting one leaves a single attachment, which the server-side check below expects.
            compose.onAllNodesWithContentDescription("删除图片")[0].tap()
            compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("删除图片").fetchSemanticsNodes().size == 1 }
            compose.onNodeWithText("提交成果").tap()
            compose.waitForText("提交成功，等待发布方审核")
            // After submitting, the card switches to the review countdown.
            compose.waitForText("自动通过剩余")
        }
        synchronized(standIn.server.store) {
            val sub = standIn.server.store.subTasks.getValue(id)
            assertEquals("pending_review", sub.status)
            assertEquals("已按要求完成并截图", sub.submitText)
            assertEquals(1, sub.attachmentUrls.size)
        }
    }

    @Test
    fun cancelPendingSubmitClaimAfterConfirming() {
        accounts()
        val id = claimed("取消任务甲")
        // Read before the cancel so that the parent task's remaining count can be checked
        // afterwards.
        val taskId = synchronized(standIn.server.store) { standIn.server.store.subTasks.getValue(id).taskId }
        openOrders {
            compose.waitForText("取消任务甲")
            compose.onNodeWithText("取消领取").tap()
            compose.onNodeWithText("确定取消？").assertIsDisplayed()
            // The last node with this text is the dialog's confirm button; the first one is the
            // card's own button.
            compose.onAllNodesWithText("取消领取").let { it[it.fetchSemanticsNodes().size - 1] }.tap()
            // The server's reply carries how many cancels are left today, here 2.
            compose.waitForText("已取消领取，今日还可取消 2 次")
            compose.waitForText("已取消")
        }
        assertEquals("invalid", subTaskStatus(id))
        // The cancelled claim gives its copy back, so remainingCount returns to the task's
        // totalCount of 3.
        assertEquals(3, api { fetchTaskDetail(claimer.authorization, taskId) }.remainingCount)
    }

    @Test
    fun appealOneRejectionAndConfirmTheOther() {
        accounts()
        val first = claimed("驳回甲", "rejected_pending_confirm")
        val second = claimed("驳回乙", "rejected_pending_confirm")
        // The appeal result dialog names this number, so it is read from the store first.
        val secondNo = synchronized(standIn.server.store) { standIn.server.store.subTasks.getValue(second).subTaskNo }
        openOrders {
            compose.waitForText("驳回乙")
            tab("被驳回").performClick()
            compose.waitForText("截图看不清")
            compose.onAllNodesWithText("驳回原因")[0].assertIsDisplayed()
            // Index 0 is the tab label and index 1 is the top card's button. The list is newest
            // first, so the top card is 驳回乙.
            compose.onAllNodesWithText("申诉")[1].tap()
            compose.waitForText("提交审核申诉？")
            compose.onNode(hasSetTextAction()).performTextInput("截图是清楚的")
            compose.onNodeWithText("提交并申请客服复核").tap()
            compose.waitForText("申诉已提交")
            compose.onNodeWithText("子任务号：$secondNo").assertExists()
            compose.onNodeWithText("客服邮箱：support@example.invalid", substring = true).assertExists()
            compose.onNodeWithText("知道了").tap()
            gone("申诉已提交")
            // An appealed sub-task leaves the rejected tab, leaving 驳回甲 as the only card with a
            // confirm button.
            gone("驳回乙")
            compose.onNodeWithText("确认开发者驳回").tap()
            compose.waitForText("已确认驳回")
            gone("驳回甲")
        }
        assertEquals("appealed", subTaskStatus(second))
        assertEquals("ended", subTaskStatus(first))
    }

    @Test
    fun reviewCountdownAndAppealProgressShow() {
        accounts()
        val pending = claimed("待审任务", "pending_review")
        claimed("申诉任务", "appealed")
        synchronized(standIn.server.store) {
            // Moves the review deadline 30 minutes earlier, so the countdown falls just below a
            // whole hour and reads with days and hours only.
            standIn.server.store.subTasks.getValue(pending).apply { reviewDeadlineAt = reviewDeadlineAt!!.minusMinutes(30) }
        }
        openOrders {
            compose.waitForText("申诉任务")
            compose.onNodeWithText("申诉中").assertIsDisplayed()
            compose.onNodeWithText("客服审核中").assertIsDisplayed()
            compose.onNodeWithText("查看申诉进度").tap()
            compose.waitForText("客服正在复核提交内容")
            // The progress dialog shows the appeal text that claimed() sent.
            compose.onNodeWithText("截图是清楚的").assertExists()
            compose.onNodeWithText("关闭").tap()
            gone("客服正在复核提交内容")
            tab("待审核").performClick()
            compose.waitForText("自动通过剩余 1天 23小时")
            compose.waitForText("审核截止")
        }
    }

    @Test
    fun parentTaskOpensFromACard() {
        accounts()
        claimed("父任务甲")
        openOrders {
            compose.waitForText("父任务甲")
            compose.onNodeWithText("父任务甲").tap()
            compose.onNodeWithText("查看任务").tap()
            compose.waitForText("父任务甲 的说明")
            // Three copies minus this one claim leaves "2 份".
            compose.waitForText("2 份")
            compose.onNodeWithText("去查看订单").tap()
            // The orders screen is back once its search icon shows again.
            compose.waitUntil { compose.onAllNodesWithContentDescription("搜索我的接单").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun ordersSearchFindsPagesActsAndClears() {
        accounts()
        (1..13).forEach { claimed("搜索单$it") }
        claimed("其他单")
        openOrders {
            compose.onNodeWithContentDescription("搜索我的接单").performClick()
            compose.waitForText("输入后搜索接单任务")
            compose.onNode(hasSetTextAction()).performTextInput("搜索单")
            compose.onNodeWithText("搜索").tap()
            compose.waitForText("搜索单13")
            // The results are newest first, so this cancels 搜索单13. The following line presses the
            // dialog's confirm button, which is the last node with this text.
            compose.onAllNodesWithText("取消领取")[0].tap()
            compose.onAllNodesWithText("取消领取").let { it[it.fetchSemanticsNodes().size - 1] }.tap()
            compose.waitForText("已取消")
            // 搜索单1 is the 13th result, so reaching it pages through the search results.
            scrollUntil("搜索单1")
            // 其他单 does not contain the query, so it must not appear in any loaded page.
            assertEquals(0, compose.onAllNodesWithText("其他单").fetchSemanticsNodes().size)
            compose.onNodeWithContentDescription("清空").tap()
            compose.waitForText("输入后搜索接单任务")
        }
    }

    @Test
    fun eachStatusTabAsksTheServerForItsStatusesWithBadgesForTheActionOnes() {
        accounts()
        // One claim per status, titled with one character each; onEach seeds them and keeps the
        // map for the checks below.
        val expected = mapOf(
            "pending_submit" to "甲", "pending_review" to "乙", "rejected_pending_confirm" to "丙",
            "appealed" to "丁", "approved" to "戊", "ended" to "己", "invalid" to "庚",
        ).onEach { (status, title) -> claimed(title, status) }
        openOrders { scenario ->
            val vm = scenario.viewModel()
            until { vm.bucket().hasLoaded }
            assertEquals(expected.values.toSet(), vm.bucket().orders.map { it.taskTitle }.toSet())
            // Badges cover only the four statuses that still need an action; approved, ended and
            // invalid have no entry.
            assertEquals(
                mapOf("pending_submit" to 1, "pending_review" to 1, "rejected_pending_confirm" to 1, "appealed" to 1),
                vm.state.value.receivedOrderBadgeCounts,
            )
            // The 已结束 tab uses the key "closed", which holds both ended and invalid claims.
            val tabs = listOf("待提交" to "pending_submit", "待审核" to "pending_review", "被驳回" to "rejected_pending_confirm",
                "申诉" to "appealed", "已完成" to "approved", "已结束" to "closed")
            tabs.forEach { (label, key) ->
                tab(label).performClick()
                until { vm.bucket(key).hasLoaded }
                val titles = if (key == "closed") setOf("己", "庚") else setOf(expected.getValue(key))
                assertEquals(label, titles, vm.bucket(key).orders.map { it.taskTitle }.toSet())
            }
            // The invalid claim is shown as 已取消, and the ended one as 已结束.
            shows("已取消")
            compose.onNode(hasText("己") and hasText("已结束")).assertExists()
        }
    }

    @Test
    fun quietRefreshWaitsForTheSettleTimeAndReloadsAtMostEightPages() {
        accounts()
        (1..100).forEach { claimed("批量$it") }
        openOrders { scenario ->
            val vm = scenario.viewModel()
            until { vm.bucket().hasLoaded }
            (2..9).forEach { page ->
                vm.onAction(MainAction.LoadMoreOrders)
                until { vm.bucket().page == page }
            }
            assertEquals(100, vm.bucket().orders.size)
            claimed("新来的")
            // Resuming refreshes the badge counts at once (101), but the list keeps its old first
            // row until the settle time has passed.
            vm.onAction(MainAction.AppResumed)
            until { vm.state.value.receivedOrderBadgeCounts["pending_submit"] == 101 }
            assertEquals("批量100", vm.bucket().orders.first().taskTitle)
            // Three seconds on the main looper let the quiet reload run.
            idleFor(3)
            until { vm.bucket().orders.first().taskTitle == "新来的" }
            // The reload stops at 8 pages: 96 of the 101 claims, which is 12 per page, and hasMore
            // stays true.
            assertEquals(96, vm.bucket().orders.size)
            assertEquals(8, vm.bucket().page)
            assertEquals(true, vm.bucket().hasMore)
        }
    }

    @Test
    fun reviewCountdownTicksEachSecondUnderAnHourAndSyncsExpiriesAtMostEvery30Seconds() {
        accounts()
        // Nanoseconds are dropped so that second offsets on the server clock are exact.
        val start = LocalDateTime.now().withNano(0)
        fun serverAt(seconds: Long) = synchronized(standIn.server.store) {
            standIn.server.store.clock = Clock.fixed(start.plusSeconds(seconds).atZone(java.time.ZoneId.systemDefault()).toInstant(), java.time.ZoneId.systemDefault())
        }
        // Sets the review window applied to submissions made after this call.
        fun window(seconds: Long) = synchronized(standIn.server.store) { standIn.server.store.settings.reviewWindow = Duration.ofSeconds(seconds) }
        serverAt(0)
        window(3660)
        // Sub-task a gets 3660 s (one hour and one minute) and b gets 3670 s.
        val a = claimed("倒计时甲", "pending_review")
        window(3670)
        val b = claimed("倒计时乙", "pending_review")
        openOrders { scenario ->
            val vm = scenario.viewModel()
            until { vm.bucket().hasLoaded }
            assertEquals(3660L, vm.order(a).reviewRemainingSeconds)
            // Above an hour the countdown holds for 59 s and drops only on the 60th, from 3660 to
            // 3600; below an hour it ticks every second, to 3599.
            idleFor(59)
            assertEquals(3660L, vm.order(a).reviewRemainingSeconds)
            idleFor(1)
            assertEquals(3600L, vm.order(a).reviewRemainingSeconds)
            idleFor(1)
            assertEquals(3599L, vm.order(a).reviewRemainingSeconds)
            // The server clock jumps to 3655, and the refresh takes the server's 5 seconds left
            // for a (and 15 for b).
            serverAt(3655)
            vm.onAction(MainAction.RefreshOrders)
            until { (vm.order(a).reviewRemainingSeconds ?: 0) <= 5 }
            // a expires at server time 3660. Five seconds later the local countdown reaches zero,
            // and the sync it triggers sees a approved.
            serverAt(3660)
            idleFor(5)
            until { vm.order(a).subTaskStatus == "approved" }
            serverAt(3670)
            // b reaches zero about 10 s after the refresh. By 17 s only about 12 s have passed
            // since a's sync, so no new sync runs and b stays pending at 0.
            idleFor(12)
            // The real sleep gives any reply from a background thread time to land before
            // asserting that nothing changed.
            Thread.sleep(500)
            compose.waitForIdle()
            assertEquals(0L, vm.order(b).reviewRemainingSeconds)
            assertEquals("pending_review", vm.order(b).subTaskStatus)
            // Twenty more seconds take it past 30 s since the last sync, so b's expiry is synced
            // and shows approved.
            idleFor(20)
            until { vm.order(b).subTaskStatus == "approved" }
        }
    }
}
