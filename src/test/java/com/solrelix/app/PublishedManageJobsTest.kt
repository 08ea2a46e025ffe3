/*
 * Exercises the app's 已发布 screens end to end by seeding users and tasks in the server store or
 * through the repository API, launching MainActivity, then driving Compose nodes and checking both
 * the screen text and the store afterwards. The store is shared between the tests and the server
 * that serves the app, and every direct read or write here holds its monitor. Navigation helpers
 * click through semantics actions and wait on text rather than on time, except where a countdown
 * needs the Robolectric main looper advanced. Each test builds its own publisher, so nothing
 * carries over between tests.
 */
package com.solrelix.app

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solrelix.app.data.model.AppealSubTaskRequest
import com.solrelix.app.data.model.CloseTaskRequest
import com.solrelix.app.data.model.CreateTaskRequest
import com.solrelix.app.data.model.LoginData
import com.solrelix.app.data.model.RefundRequest
import com.solrelix.app.data.model.SubmitSubTaskRequest
import com.solrelix.app.data.model.TaskInstructionStepRequest
import com.solrelix.app.testing.StandInRule
import com.solrelix.app.testing.authorization
import com.solrelix.app.testing.waitForText
import com.solrelix.app.ui.ImageTarget
import com.solrelix.app.ui.MainAction
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Managing published tasks against the stand-in server: the 已发布 tabs, the card and detail
 * actions, editing, sub-task records, reviewing, search and the return from an external payment;
 * then the rules under them (tab keys and signatures, the actions each status allows, the review
 * countdown).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1000dp")
class PublishedManageJobsTest {
    /**
     * Order 0 is the outermost rule, so standIn is set up before and torn down after the compose
     * rule and the temporary folder.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    /**
     * An empty compose rule starts no activity of its own; it finds the composition of whatever
     * standIn.launch() starts.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Holds the PNG written by the editing test and is deleted after each test.
     */
    @get:Rule(order = 2)
    val temp = TemporaryFolder()

    /**
     * A getter, so standIn.server is read at each use and not while the test instance is being
     * built.
     */
    private val store get() = standIn.server.store

    /** Registers a publisher with ¥1000 in the wallet; the app starts signed in as it. */
    private fun publisher(): LoginData {
        // register returns the user id, which is used here to set the balance straight in the
        // store.
        val id = standIn.register("13900000001", nickname = "发布者")
        // ¥1000 covers every payment below; the delete test checks its balance as 1000 − 22 + 11 +
        // 5.5.
        synchronized(store) { store.users.getValue(id).balance = 1000.0 }
        // Storing the session is what makes the app start signed in as this user.
        return standIn.login("13900000001").also(standIn::storeSession)
    }

    /** Publishes a task (¥5 a slot) through the API, paid from the wallet unless [pay] is false. */
    private fun LoginData.publish(title: String, count: Int = 2, pay: Boolean = true): Int = runBlocking {
        // Deadlines are sent to the minute, in this pattern.
        val minutes = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        // At ¥5 a slot and the default two slots, the detail shows ¥10.00 for the slots, ¥1.00 in
        // fees and ¥11.00 in total.
        val request = CreateTaskRequest(
            title = title,
            description = "${title}的说明",
            instructionSteps = listOf(TaskInstructionStepRequest("打开应用完成操作")),
            unitPrice = 5.0,
            totalCount = count,
            claimDeadlineAt = LocalDateTime.now().plusDays(1).format(minutes),
            deadlineAt = LocalDateTime.now().plusDays(2).format(minutes),
            submitRequirement = "提交完成截图",
        )
        // createTask returns the new id; the order is not yet paid.
        val id = standIn.repository.request { createTask(authorization, request) }.taskId
        // Left unpaid, the task stays under 待支付 with 立即支付 and 取消支付 on its card.
        if (pay) standIn.repository.request { payPublisherTask(authorization, id) }
        id
    }

    /** A second user [nickname] claims the task and, with [submit], hands in a submission. */
    private fun claim(taskId: Int, mobile: String, nickname: String, submit: Boolean = true): Pair<String, Int> = runBlocking {
        // Each claimer needs its own mobile number within a test, because it registers a new user.
        standIn.register(mobile, nickname = nickname)
        val auth = standIn.login(mobile).authorization
        val sub = standIn.repository.request { claimTask(auth, taskId) }
        // The submission text "<nickname>已完成" is the text the review tests wait for in each row.
        if (submit) standIn.repository.request { submitSubTask(auth, sub.subTaskId, SubmitSubTaskRequest(submitText = "${nickname}已完成")) }
        // Returns the claimer's authorization as well, so a test can act as that claimer
        // afterwards, as the appeal does.
        auth to sub.subTaskId
    }

    /**
     * Clicks through the semantics action, which needs no touch hit test, on the first node
     * labelled 已发布.
     */
    private fun openPublished(tab: String? = null) {
        compose.onAllNodesWithText("已发布")[0].performSemanticsAction(SemanticsActions.OnClick)
        if (tab != null) {
            // The tab row may not be composed yet right after the click, so the label is waited
            // for first.
            waitFor(tab)
            compose.onAllNodesWithText(tab)[0].performSemanticsAction(SemanticsActions.OnClick)
        }
    }

    /** The card (or any clickable block) showing [title]. */
    private fun card(title: String) = compose.onNode(hasClickAction() and hasText(title, substring = true))

    /** A clickable node showing [label] inside the card showing [title]. */
    private fun button(title: String, label: String) =
        compose.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(hasClickAction() and hasText(title, substring = true)))

    /**
     * Restricting matches to dialog descendants keeps a confirm button such as 删除 apart from the
     * card button with the same label.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * index picks between nodes with equal text, such as a tab label and a card action.
     */
    private fun tap(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].tap()

    /**
     * Matches substrings and allows up to 10 s before failing.
     */
    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Waits for [text]; when it does not come, the screen is printed before the failure. */
    private fun waitFor(text: String) = runCatching { compose.waitForText(text) }.onFailure {
        // Dialogs are separate roots, so all of them are printed, not only the activity's.
        val roots = compose.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().indices.forEach { index -> println(roots[index].printToString()) }
        // The original wait failure is rethrown after printing.
        throw it
    }

    /**
     * Advances the main looper's clock, so timers and countdown ticks fire without real waiting.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * getValue throws if the id is not in the store.
     */
    private fun task(id: Int) = synchronized(store) { store.tasks.getValue(id) }

    /**
     * ViewModelProvider on the activity returns the instance the UI already uses, so the action
     * reaches the same state as a tap would.
     */
    private fun ActivityScenario<MainActivity>.send(action: MainAction) =
        onActivity { ViewModelProvider(it)[MainViewModel::class.java].onAction(action) }

    /**
     * onActivity runs the block on the main thread before returning, so the lateinit value is set
     * by the time it is read.
     */
    private fun ActivityScenario<MainActivity>.state(): MainUiState {
        lateinit var state: MainUiState
        onActivity { state = ViewModelProvider(it)[MainViewModel::class.java].state.value }
        return state
    }

    /** Opens [title]'s detail from 进行中, ends the task, refunds its ¥5.50 remainder, then goes back to 已结束. */
    private fun closeAndRefundInDetail(title: String) {
        // Used on tasks with one unclaimed ¥5 slot left, either two slots with one claimed or one
        // slot with none.
        openPublished("进行中")
        waitFor(title)
        card(title).tap()
        waitFor("订单与支付")
        tap("结束任务")
        inDialog("结束").tap()
        waitFor("任务已结束，不再接受新的领取")
        // The remainder is the unclaimed ¥5 slot plus its ¥0.50 share of the 10% fee, giving
        // ¥5.50.
        waitFor("退款 ¥5.50")
        tap("退款 ¥5.50")
        inDialog("退款").tap()
        waitFor("已退款 ¥5.50，已退回钱包余额")
        // Going back lands on the list, where the ended task now sits under 已结束.
        compose.onNodeWithContentDescription("返回").tap()
        tap("已结束")
    }

    /** Stops the stand-in's clock, so the countdowns it reports do not depend on how slow the test runs. */
    private fun freezeClock() = synchronized(store) { store.clock = Clock.fixed(Instant.now(), store.clock.zone) }

    /**
     * Thirteen paid tasks fill the 进行中 tab past one screen, and one unpaid task sits under 待支付.
     */
    @Test
    fun publishedTabListsTasksByStatusWithBadgesRefreshesAndLoadsMore() {
        val session = publisher()
        (1..13).forEach { session.publish("任务A%02d".format(it)) }
        session.publish("待付任务", pay = false)
        // 任务A13 gets one submitted claim, which gives it a 待审核 count of 1 and the 待审核 tab a badge
        // of 1.
        claim(synchronized(store) { store.tasks.values.first { it.title == "任务A13" }.id }, "13900000002", "小王")
        standIn.launch().use {
            openPublished()
            waitFor("待付任务")
            // The tab label and its badge count are merged into one node, so both texts must be on
            // the same node.
            compose.onNode(hasText("待支付") and hasText("1")).assertExists()
            compose.onNode(hasText("进行中") and hasText("13")).assertExists()
            compose.onNode(hasText("待审核") and hasText("1")).assertExists()
            tap("进行中")
            waitFor("任务A13")
            button("任务A13", "待审核 1").assertExists()
            // Of its two slots, one is claimed, leaving 剩余 1.
            card("任务A13").assert(hasText("未领取 1")).assert(hasText("剩余 1"))
            // A lambda, so the list is looked up again after each scroll or refresh; onLast takes
            // the last scrollable container whose descendants show task cards.
            val list = { compose.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("任务A", substring = true))).onLast() }
            // 任务A01, the earliest published, appears only after scrolling this deep.
            list().performScrollToIndex(11)
            waitFor("任务A01")
            // Published after launch, so it shows only once the pull-to-refresh below reloads the
            // list.
            session.publish("任务A14")
            list().performScrollToIndex(0)
            list().performTouchInput { swipeDown() }
            waitFor("任务A14")
        }
    }

    @Test
    fun cardPaysAPendingTaskCancelsAnotherAndShowsTheServersRefusal() {
        val session = publisher()
        val first = session.publish("待付甲", pay = false)
        val second = session.publish("待付乙", pay = false)
        // With an empty wallet, paying from the balance is refused by the server and the card
        // shows that refusal.
        synchronized(store) { store.users.getValue(session.user.id).balance = 0.0 }
        standIn.launch().use {
            openPublished()
            waitFor("待付甲")
            button("待付乙", "立即支付").tap()
            inDialog("钱包余额").tap()
            waitFor("钱包余额不足")
            button("待付乙", "取消支付").tap()
            inDialog("取消支付").tap()
            waitFor("已取消支付，任务不会发布")
            // A cancelled order leaves the 待支付 list.
            waitGone("待付乙")
            // Topped up while the app is open; paying ¥11 then leaves ¥89, which the end of the
            // test checks.
            synchronized(store) { store.users.getValue(session.user.id).balance = 100.0 }
            button("待付甲", "立即支付").tap()
            inDialog("钱包余额").tap()
            waitFor("支付成功，任务已发布")
            waitGone("待付甲")
        }
        assertEquals("cancelled", task(second).orderStatus)
        assertEquals("paid", task(first).orderStatus)
        assertEquals(89.0, synchronized(store) { store.users.getValue(session.user.id).balance }, 0.001)
    }

    @Test
    fun detailShowsTheTaskAndIsReloadedWhenOpenedAgain() {
        val session = publisher()
        val id = session.publish("详情任务")
        standIn.launch().use {
            openPublished("进行中")
            waitFor("详情任务")
            card("详情任务").tap()
            waitFor("详情任务的说明")
            // ¥5.00 a slot, 2 slots, ¥10.00 for them plus ¥1.00 in fees makes ¥11.00, paid from
            // the wallet.
            listOf("任务说明", "打开应用完成操作", "提交完成截图", "¥5.00", "2 份", "已领取 0 / 2，剩余 2", "¥10.00", "¥1.00", "¥11.00", "已支付", "钱包余额")
                .forEach { compose.onAllNodesWithText(it, substring = true)[0].assertExists() }
            // A claim made while the detail is open does not appear there until the detail is
            // opened again.
            claim(id, "13900000002", "小王", submit = false)
            compose.onNodeWithContentDescription("返回").tap()
            card("详情任务").tap()
            waitFor("已领取 1 / 2，剩余 1")
        }
    }

    @Test
    fun detailClosesAndRefundsAndTheEndedTabDeletesWhatTheServerAllows() {
        val session = publisher()
        val busy = session.publish("结束后退款")
        // The claimed but unsubmitted sub-task is still in progress, which is why the server later
        // refuses to delete this task.
        claim(busy, "13900000002", "小王", submit = false)
        val done = session.publish("已退款任务")
        runBlocking {
            // Closed and fully refunded through the API: both slots were unclaimed, so the refund
            // is the whole ¥11.
            standIn.repository.request { closePublisherTask(session.authorization, done, CloseTaskRequest("不需要了")) }
            standIn.repository.request { refundPublisherTask(session.authorization, done, RefundRequest("remaining", "")) }
        }
        standIn.launch().use {
            closeAndRefundInDetail("结束后退款")
            waitFor("已退款任务")
            button("结束后退款", "删除").tap()
            inDialog("删除").tap()
            waitFor("仍有进行中的子任务，暂不能删除")
            button("已退款任务", "删除").tap()
            inDialog("删除").tap()
            waitFor("任务已删除")
            waitGone("已退款任务")
            // The refused task stays in the 已结束 list.
            card("结束后退款").assertExists()
        }
        assertEquals(true, task(done).deleted)
        // Two ¥11 payments out, then ¥11 and ¥5.50 back in refunds.
        assertEquals(1000.0 - 22.0 + 11.0 + 5.5, synchronized(store) { store.users.getValue(session.user.id).balance }, 0.001)
    }

    @Test
    fun deletingATaskWhoseDetailWasOpenedShowsOnlyThatItWasDeleted() {
        publisher().publish("看过详情的任务", count = 1)
        standIn.launch().use { scenario ->
            closeAndRefundInDetail("看过详情的任务")
            waitFor("看过详情的任务")
            button("看过详情的任务", "删除").tap()
            inDialog("删除").tap()
            waitFor("任务已删除")
            // Once the detail has finished loading, a reload of the deleted task would already be
            // on screen, so the two checks below see the final message.
            compose.waitUntil(10_000) { !scenario.state().isLoadingPublishedTaskDetail }
            compose.onNodeWithText("任务已删除").assertExists()
            compose.onNodeWithText("任务不存在").assertDoesNotExist()
        }
    }

    @Test
    fun editingChangesTextsAndImagesButNotPriceAndTheDetailShowsIt() {
        val session = publisher()
        val id = session.publish("编辑前标题")
        // A small 40×30 PNG written to the temporary folder serves as the image to upload.
        val png = File(temp.root, "shot.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        standIn.launch().use { scenario ->
            openPublished("进行中")
            waitFor("编辑前标题")
            card("编辑前标题").tap()
            waitFor("订单与支付")
            compose.onNodeWithContentDescription("编辑任务").tap()
            waitFor("保存修改")
            // The price field shows the published ¥5, and the checks at the end confirm that
            // saving leaves the price and count as they were.
            compose.onNodeWithText("单价（元）").assert(hasText("5.00"))
            compose.onNodeWithText("任务标题").performTextClearance()
            compose.onNodeWithText("任务标题").performTextInput("编辑后标题")
            // The image is handed to the view model as a file URI, so no picker is needed.
            scenario.send(MainAction.AddEditImages(ImageTarget.Requirement, listOf(Uri.fromFile(png).toString())))
            // Saving waits for the form to hold the image and for its upload to finish.
            compose.waitUntil(10_000) { scenario.state().let { it.editPublishedTaskForm.requirementImages.size == 1 && !it.isUploadingTaskImage } }
            tap("保存修改")
            waitFor("任务已保存")
            waitFor("订单与支付")
            compose.onNodeWithText("编辑后标题").assertExists()
            compose.onNodeWithText("要求示例图").assertExists()
        }
        val saved = task(id)
        assertEquals("编辑后标题", saved.title)
        assertEquals(1, saved.requirementImageUrls.size)
        assertEquals(5.0, saved.unitPrice, 0.0)
        assertEquals(2, saved.totalCount)
    }

    @Test
    fun subTaskRecordsOfOneStatusShowTheClaimerAndOpenTheirProfile() {
        val session = publisher()
        // With the server clock frozen, a freshly submitted row shows exactly 审核剩余 2天0小时.
        freezeClock()
        val id = session.publish("记录任务", count = 3)
        // 小王 submits and 小李 only claims, so the 待审核 records list 小王 alone, while 全部记录 lists both.
        claim(id, "13900000002", "小王")
        claim(id, "13900000003", "小李", submit = false)
        standIn.launch().use {
            openPublished("进行中")
            waitFor("记录任务")
            card("记录任务").tap()
            waitFor("待审核记录")
            tap("待审核记录")
            waitFor("小王已完成")
            // The ¥5.00 reward less a ¥0.50 fee leaves ¥4.50 for the claimer.
            listOf("1 条", "小王", "审核剩余 2天0小时", "¥5.00", "¥0.50", "¥4.50").forEach { compose.onAllNodesWithText(it, substring = true)[0].assertExists() }
            compose.onNodeWithText("小李").assertDoesNotExist()
            compose.onNodeWithContentDescription("返回").tap()
            tap("已完成记录")
            waitFor("暂无已完成记录")
            compose.onNodeWithContentDescription("返回").tap()
            tap("全部记录")
            waitFor("小李")
            // Tapping a claimer's record opens that user's 个人主页.
            card("小李").tap()
            waitFor("个人主页")
        }
    }

    @Test
    fun reviewingRejectsWithARemarkAndApprovesSoTheClaimerIsPaid() {
        val session = publisher()
        freezeClock()
        val id = session.publish("审核任务")
        val (rejectedAuth, rejected) = claim(id, "13900000002", "小王")
        val (_, approved) = claim(id, "13900000003", "小李")
        standIn.launch().use {
            openPublished("待审核")
            waitFor("小李已完成")
            compose.onAllNodesWithText("审核剩余 2天0小时", substring = true).assertCountEquals(2)
            // Rows come nearest review deadline first: 小王's, then 小李's.
            tap("驳回")
            // The first 驳回 without a remark is refused with this prompt, and the remark field is
            // filled before trying again.
            waitFor("驳回时请填写审核备注")
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("截图不清晰")
            tap("驳回")
            waitFor("已驳回，等待接单方确认或申诉")
            waitGone("小王已完成")
            tap("通过")
            waitFor("已通过，奖励已结算给接单方")
            waitGone("小李已完成")
        }
        synchronized(store) {
            assertEquals("rejected_pending_confirm", store.subTasks.getValue(rejected).status)
            assertEquals("截图不清晰", store.subTasks.getValue(rejected).reviewRemark)
            assertEquals("approved", store.subTasks.getValue(approved).status)
            // 小李 starts at zero, so the ¥5 reward less the ¥0.50 fee leaves ¥4.50.
            assertEquals(4.5, store.users.values.first { it.nickname == "小李" }.balance, 0.001)
        }
        // 小王 then appeals the rejection through the API, in the rejected_pending_confirm state
        // asserted above.
        runBlocking { standIn.repository.request { appealSubTask(rejectedAuth, rejected, AppealSubTaskRequest("截图是清晰的")) } }
    }

    @Test
    fun searchFindsOwnTasksPagesClearsAndActsOnAResult() {
        val session = publisher()
        (1..13).forEach { session.publish("搜索词%02d".format(it)) }
        session.publish("别的任务")
        standIn.launch().use {
            openPublished()
            compose.onNodeWithContentDescription("搜索我的发布").tap()
            compose.onNode(hasSetTextAction()).performTextInput("搜索词")
            tap("搜索")
            waitFor("搜索词13")
            compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("搜索词13"))).performScrollToIndex(11)
            waitFor("搜索词01")
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            // Ending a task from the search results works just as it does from the tab.
            button("搜索词13", "结束任务").tap()
            inDialog("结束").tap()
            waitFor("任务已结束，不再接受新的领取")
            // No slot was claimed, so the whole ¥11.00 can be refunded.
            waitFor("退款 ¥11.00")
            button("搜索词13", "退款 ¥11.00").assertExists()
            compose.onNodeWithText("别的任务").assertDoesNotExist()
            // Clearing the query empties the results.
            compose.onNodeWithContentDescription("清空").tap()
            waitGone("搜索词13")
        }
    }

    @Test
    fun returningFromTheExternalCheckoutRechecksThePendingPayment() {
        val session = publisher()
        val id = session.publish("外部支付任务", pay = false)
        standIn.launch().use { scenario ->
            openPublished()
            waitFor("外部支付任务")
            button("外部支付任务", "立即支付").tap()
            // Choosing 支付宝 opens the task's checkout URL in another activity, which Robolectric
            // records instead of starting.
            inDialog("支付宝").tap()
            var opened: String? = null
            // The started intent is polled on the main thread until the app has sent it.
            compose.waitUntil(10_000) { scenario.onActivity { opened = shadowOf(it).nextStartedActivity?.dataString }; opened != null }
            assertEquals(task(id).checkoutUrl, opened)
            // The order is marked paid behind the app's back.
            synchronized(store) { task(id).orderStatus = "paid" }
            // Stepping the activity down to STARTED and back to RESUMED stands for coming back
            // from checkout, which makes the app recheck the pending payment.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor("支付成功，任务已发布")
            waitGone("外部支付任务")
        }
    }

    @Test
    fun everyTabIsAServerTabAndOnlyTabsWhoseSignatureChangedAreReread() {
        val session = publisher()
        val running = session.publish("原来的标题")
        // A cancelled unpaid task is listed under 已结束.
        session.publish("取消的任务", pay = false).let { runBlocking { standIn.repository.request { cancelPendingPaymentTask(session.authorization, it) } } }
        standIn.launch().use {
            openPublished("申诉")
            waitFor("暂无申诉记录")
            tap("已结束")
            waitFor("取消的任务")
            tap("进行中")
            waitFor("原来的标题")
            // A change the server does not date leaves the tab's signature, so it is not re-read…
            synchronized(store) { task(running).title = "改过的标题" }
            // A new unpaid task does change the 待支付 tab's signature.
            session.publish("新的待付", pay = false)
            tap("任务广场")
            // Leaving for 任务广场 and letting three seconds of looper time pass gives the app a
            // chance to re-read the tabs.
            idleFor(3_000)
            openPublished()
            // The 待支付 badge becomes 1, so that tab was re-read, while 进行中 keeps its old title.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("待支付") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("原来的标题").assertExists()
            // …a dated one changes it, and the tab is re-read without being pulled.
            synchronized(store) { task(running).updatedAt = task(running).updatedAt.plusSeconds(1) }
            tap("任务广场")
            idleFor(3_000)
            openPublished()
            waitFor("改过的标题")
        }
    }

    @Test
    fun eachStatusOffersOnlyTheActionsTheServerAllows() {
        val session = publisher()
        session.publish("待付的", pay = false)
        session.publish("进行的")
        val closed = session.publish("关闭的")
        runBlocking { standIn.repository.request { closePublisherTask(session.authorization, closed, CloseTaskRequest("")) } }
        standIn.launch().use {
            openPublished()
            waitFor("待付的")
            listOf("立即支付", "取消支付").forEach { button("待付的", it).assertExists() }
            listOf("结束任务", "删除").forEach { button("待付的", it).assertDoesNotExist() }
            tap("进行中")
            waitFor("进行的")
            button("进行的", "结束任务").assertExists()
            listOf("删除", "立即支付").forEach { button("进行的", it).assertDoesNotExist() }
            // No refund is offered while the task is running.
            button("进行的", "退款 ¥11.00").assertDoesNotExist()
            tap("已结束")
            waitFor("关闭的")
            listOf("退款 ¥11.00", "删除").forEach { button("关闭的", it).assertExists() }
            button("关闭的", "结束任务").assertDoesNotExist()
            card("关闭的").tap()
            waitFor("订单与支付")
            // An ended task's detail offers neither 结束任务 nor editing.
            compose.onNodeWithText("结束任务").assertDoesNotExist()
            compose.onNodeWithContentDescription("编辑任务").assertDoesNotExist()
        }
    }

    @Test
    fun reviewCountdownTicksAndItsExpirySettlesTheReviewWithTheServer() {
        val session = publisher()
        freezeClock()
        val id = session.publish("限时审核")
        // A 65-second review window makes the countdown start at 1分5秒.
        synchronized(store) { store.settings.reviewWindow = Duration.ofSeconds(65) }
        val (_, sub) = claim(id, "13900000002", "小王")
        standIn.launch().use {
            openPublished("待审核")
            waitFor("小王已完成")
            waitFor("审核剩余 1分5秒")
            // The server clock stays frozen, yet after ten seconds of looper time the row reads
            // 0分5…, 65 − 10 = 55 seconds, so the countdown is ticked by the app.
            idleFor(10_000)
            waitFor("审核剩余 0分5")
            // The server clock is moved two minutes on, past the end of the review window.
            synchronized(store) { store.clock = Clock.offset(store.clock, Duration.ofMinutes(2)) }
            // A further minute of looper time runs the app's countdown to zero, after which the
            // row leaves the list.
            idleFor(60_000)
            waitGone("小王已完成")
        }
        // When the review window runs out, the server approves the submission.
        assertEquals("approved", synchronized(store) { store.subTasks.getValue(sub).status })
    }
}
