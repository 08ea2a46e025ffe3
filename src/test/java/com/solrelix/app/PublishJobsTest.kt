/*
 * Tests publishing a task against the StandInRule server in two ways: screen tests launch
 * MainActivity and work its nodes, while rule tests build MainViewModel directly and read
 * MainUiState. publisher() must run first in each test, because it registers the account, sets its
 * wallet balance and stores the session the app signs in with. Store settings and the store clock
 * are changed under the store's lock to fix the server's quote, payment window and countdowns.
 * Photo-picker and browser results are sent as MainAction values. Time moves only through idleFor
 * on Robolectric's paused main looper, while await runs due tasks and waits in real time for
 * server replies.
 */
package com.solrelix.app

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solrelix.app.testing.StandInRule
import com.solrelix.app.testing.waitForText
import com.solrelix.app.ui.FIELD_TITLE
import com.solrelix.app.ui.ImageTarget
import com.solrelix.app.ui.MainAction
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * Publishing a task against the stand-in server: the form and its checks, images and steps, the
 * quote and preview, paying from the wallet or through the external checkout, cancelling an
 * unpaid order and starting again from the result; then the rules under them (form checks, image
 * and step limits, the payment countdown, the external-payment poll schedule).
 */
@RunWith(AndroidJUnit4::class)
class PublishJobsTest {
    /**
     * Order 0 makes this the outermost rule, so the server exists for the whole life of the
     * Compose rule.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    /**
     * No activity is launched by this rule; screen tests start MainActivity with standIn.launch().
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Holds the PNGs created by image(); JUnit deletes the folder after each test.
     */
    @get:Rule(order = 2)
    val temp = TemporaryFolder()

    /**
     * The store is shared with the server's request threads; every access in these tests holds its
     * lock.
     */
    private val store get() = standIn.server.store

    /** Registers [mobile] with [balance] in the wallet and stores its session; returns the user id. */
    private fun publisher(mobile: String, balance: Double = 0.0): Int {
        standIn.register(mobile)
        val session = standIn.login(mobile)
        // Sets the balance straight in the store, with no top-up flow.
        synchronized(store) { store.users.getValue(session.user.id).balance = balance }
        // Storing the session makes both a launched activity and a ViewModel built here start
        // signed in as this user.
        standIn.storeSession(session)
        return session.user.id
    }

    /** A small PNG under the test's folder, as a file URI (what a picker hands back). */
    private fun image(name: String, width: Int = 40, height: Int = 30): String {
        // newFile throws if the name already exists, so each name can be used only once per test.
        val file = temp.newFile(name)
        // The files are PNG, yet the image test expects every stored upload to be image/jpeg.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file).toString()
    }

    /** Scrolls the [index]th node showing [text] into view and clicks it (by its click action, as a
     * floating button may cover the viewport's lower edge). */
    private fun tap(text: String, index: Int = 0) =
        compose.onAllNodesWithText(text)[index].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * onNodeWithText needs exactly one match, so labels that repeat, such as a second 步骤说明, are
     * reached through onAllNodesWithText instead.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun openForm() {
        compose.onNodeWithContentDescription("发布").performClick()
        // The form counts as open once its next button shows.
        compose.waitForText("下一步：确认费用")
    }

    /** Opens the form from the dock's "+" and fills every field validly (principal ¥20). */
    private fun openAndFillForm(title: String = "关注公众号") {
        openForm()
        type("任务标题", title)
        type("任务说明", "关注后截图")
        type("步骤说明", "搜索并关注")
        // Unit price 2 times 10 copies gives the ¥20 principal.
        type("单价（元）", "2")
        type("任务数量（份）", "10")
        // Dates in 2030 pass the future-time check, and the task deadline is one week after the
        // claim deadline.
        type("领取截止时间", "2030-01-31 18:00")
        type("任务截止时间", "2030-02-07 18:00")
        type("需要接单方提交什么", "关注成功的截图")
    }

    /** Fills the form and goes on to the preview with the server's quote. */
    private fun openPreview(title: String = "关注公众号") {
        openAndFillForm(title)
        compose.onNodeWithText("下一步：确认费用").performClick()
        compose.waitForText("确认发布并支付")
    }

    /**
     * Runs the action on the main thread against the activity's own ViewModel, as a picker or
     * browser callback would.
     */
    private fun ActivityScenario<MainActivity>.send(action: MainAction) =
        onActivity { ViewModelProvider(it)[MainViewModel::class.java].onAction(action) }

    /**
     * Limits the match to clickable nodes inside a dialog, so a dialog button is not confused with
     * a page button of the same text, such as 取消支付.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    /**
     * single() throws unless the store holds exactly one task.
     */
    private fun onlyTask() = synchronized(store) { store.tasks.values.single() }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper, without moving its clock, until [condition] holds (server answers arrive). */
    private fun MainViewModel.await(condition: (MainUiState) -> Boolean) {
        // Real time is used for the 10-second limit, because the looper's clock does not move
        // here.
        val end = System.currentTimeMillis() + 10_000
        while (!condition(state.value)) {
            check(System.currentTimeMillis() < end) { "condition not reached" }
            // Runs only the tasks due now; the short sleep after it lets network threads post
            // their replies.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A ViewModel as MainScreen gets it, signed in as the stored session, with the form filled. */
    private fun viewModelWithForm(): MainViewModel {
        // Built directly on the application context rather than from an activity.
        val vm = MainViewModel(ApplicationProvider.getApplicationContext())
        // The same values openAndFillForm types into the screen, with the text going to step 0.
        listOf(
            MainAction.TitleChanged("关注公众号"),
            MainAction.DescriptionChanged("关注后截图"),
            MainAction.InstructionStepDescriptionChanged(0, "搜索并关注"),
            MainAction.UnitPriceChanged("2"),
            MainAction.TotalCountChanged("10"),
            MainAction.ClaimDeadlineChanged("2030-01-31 18:00"),
            MainAction.DeadlineChanged("2030-02-07 18:00"),
            MainAction.RequirementChanged("关注成功的截图"),
        ).forEach(vm::onAction)
        return vm
    }

    @Test
    fun formShowsErrorsOfTouchedFieldsAndAnInvalidSubmitScrollsToTheFirstAndSendsNothing() {
        publisher("13800000071")
        standIn.launch().use {
            openForm()
            // Only the price field is touched, so its error shows while the untouched title field
            // shows none.
            type("单价（元）", "0")
            compose.onNodeWithText("单价需为大于 0 的金额").assertExists()
            compose.onAllNodesWithText("请填写任务标题").assertCountEquals(0)
            type("需要接单方提交什么", "关注成功的截图")
            // Typing into the last field scrolls the title out of view, which sets up the
            // scroll-back check.
            compose.onNodeWithText("任务标题").assertIsNotDisplayed()
            // Submitting an invalid form marks every field: the title's error appears, and the
            // form scrolls back to the title as the first faulty field.
            compose.onNodeWithText("下一步：确认费用").performClick()
            compose.waitForText("请填写任务标题")
            compose.onNodeWithText("任务标题").assertIsDisplayed()
            compose.onNodeWithText("请填写任务说明").assertExists()
            // No preview opens and, as checked after the activity closes, no task reaches the
            // server.
            compose.onNodeWithText("确认发布").assertDoesNotExist()
        }
        assertTrue(synchronized(store) { store.tasks.isEmpty() })
    }

    @Test
    fun imagesArePickedUploadedShownRemovedAndPublishedWithTheirSteps() {
        publisher("13800000072", balance = 500.0)
        val files = (1..3).map { image("p$it.png") }
        standIn.launch().use { scenario ->
            openAndFillForm()
            // The add tile opens the system photo picker (another app); the picked files are then
            // handed over as the picker's callback hands them.
            compose.onAllNodesWithContentDescription("添加图片")[0].performScrollTo().performClick()
            // The add tile started an activity for result, meaning the picker; its answer is then
            // sent as an action.
            scenario.onActivity { assertNotNull(shadowOf(it).nextStartedActivityForResult) }
            scenario.send(MainAction.AddCreateImages(ImageTarget.Description, files))
            // The description holds at most three images; the first of them is marked 封面.
            compose.waitForText("3/3")
            compose.onNodeWithText("封面").assertExists()
            compose.onAllNodesWithContentDescription("删除图片")[0].performScrollTo().performClick()
            compose.waitForText("2/3")
            scenario.send(MainAction.AddCreateImages(ImageTarget.Requirement, files.take(1)))
            // Requirement images count against a limit of 6.
            compose.waitForText("1/6")
            tap("添加步骤")
            compose.onAllNodesWithText("步骤说明")[1].performScrollTo().performTextInput("提交截图")
            // Step index 1 is the second step, the one just added.
            scenario.send(MainAction.AddCreateStepImages(1, files.take(1)))
            compose.waitForText("1/3")
            tap("添加步骤")
            compose.onNodeWithText("第 3 步").assertExists()
            // The third node with the text 删除, here the remove button of step 3.
            tap("删除", 2)
            compose.onNodeWithText("第 3 步").assertDoesNotExist()
            compose.onNodeWithText("下一步：确认费用").performClick()
            compose.waitForText("确认发布并支付")
            compose.onNodeWithText("2 步").assertExists()
            compose.onNodeWithText("确认发布并支付").performClick()
            compose.waitForText("任务发布成功")
        }
        val task = onlyTask()
        // Two description images remain after the delete, the requirement has one, and only the
        // second step has an image.
        assertEquals(2, task.descriptionImageUrls.size)
        assertEquals(1, task.requirementImageUrls.size)
        assertEquals(listOf(0, 1), task.steps.map { it.imageUrls.size })
        assertTrue(synchronized(store) { store.uploads.values.all { it.contentType == "image/jpeg" } })
    }

    @Test
    fun aValidFormShowsTheServersQuoteAndGoingBackKeepsTheForm() {
        publisher("13800000073", balance = 500.0)
        // A 5% fee rate is set on the server, so the quote for ¥20 is ¥1.00 fee and ¥21.00 total;
        // the wallet shows ¥500.00.
        synchronized(store) { store.settings.platformFeeRate = 5.0 }
        standIn.launch().use {
            openPreview()
            listOf("¥21.00", "¥20.00", "¥1.00", "¥500.00", "钱包余额支付", "支付宝支付").forEach(compose::waitForText)
            compose.onNodeWithText("返回修改").performClick()
            compose.waitForText("下一步：确认费用")
            // Going back keeps every typed value.
            compose.onNodeWithText("关注公众号").assertExists()
            compose.onNodeWithText("2030-02-07 18:00").assertExists()
        }
        // Asking for a quote creates no task.
        assertTrue(synchronized(store) { store.tasks.isEmpty() })
    }

    @Test
    fun walletPaymentPublishesTheTaskAndTooLittleBalanceShowsTheServersRefusal() {
        // A balance of 10 cannot cover the ¥22.00 total (¥20 plus ¥2 fee). The server refuses the
        // payment but still creates the task, pending payment.
        val userId = publisher("13800000074", balance = 10.0)
        standIn.launch().use {
            openPreview()
            compose.onNodeWithText("确认发布并支付").performClick()
            compose.waitForText("钱包余额不足，请先充值或选择支付宝支付")
            compose.waitForText("任务已创建，等待支付")
            val task = onlyTask()
            compose.onNodeWithText(task.taskNo).assertExists()
            compose.onNodeWithText(task.orderNo).assertExists()
            // The top-up is made straight in the store, and then the task is paid from the
            // dialog's wallet option.
            synchronized(store) { store.users.getValue(userId).balance = 500.0 }
            tap("立即支付")
            inDialog("钱包余额").performClick()
            compose.waitForText("任务发布成功")
            compose.onNodeWithText("已支付").assertExists()
            compose.onNodeWithText("¥22.00").assertExists()
        }
        assertEquals("paid", onlyTask().orderStatus)
        // 500 − 22 = 478 remains in the wallet.
        assertEquals(478.0, synchronized(store) { store.users.getValue(userId).balance }, 0.001)
    }

    @Test
    fun externalCheckoutOpensTheBrowserKeepsTheOrderPendingAndSeesItPaidOnReturn() {
        publisher("13800000075")
        // The server clock is stopped, so the remaining time depends only on the app side. The
        // pattern therefore accepts 30分00秒 or 29分xx秒.
        synchronized(store) { store.clock = Clock.fixed(Instant.now(), ZoneId.systemDefault()) }
        standIn.launch().use { scenario ->
            openPreview()
            tap("支付宝支付")
            compose.onNodeWithText("确认发布并支付").performClick()
            compose.waitForText("正在确认支付结果…")
            val task = onlyTask()
            scenario.onActivity {
                // The browser intent opens checkoutUrlBase with the order number as its order_no
                // query parameter.
                assertEquals("${store.settings.checkoutUrlBase}?order_no=${task.orderNo}", shadowOf(it).nextStartedActivity.dataString)
            }
            // Back from the browser unpaid: the re-check finds the order still waiting.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            val shown = compose.onNodeWithText("支付剩余", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
            assertTrue(shown, Regex("支付剩余 (30分00|29分\\d\\d)秒").matches(shown))
            compose.onNodeWithText("任务已创建，等待支付").assertExists()
            // Marked paid in the store; the next resume then finds it paid.
            synchronized(store) { task.orderStatus = "paid" }
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("支付成功，任务已发布")
            compose.waitForText("任务发布成功")
            compose.onNodeWithText("支付宝").assertExists()
        }
    }

    @Test
    fun cancellingAPendingPaymentAsksFirstAndClosesTheOrder() {
        publisher("13800000076")
        standIn.launch().use {
            openPreview()
            compose.onNodeWithText("先创建订单，稍后支付").performClick()
            compose.waitForText("任务已创建，等待支付")
            tap("取消支付")
            compose.onNodeWithText("取消后该任务不会发布，确定取消这笔待支付订单吗？").assertExists()
            // 再想想 closes the dialog and leaves the order pending.
            inDialog("再想想").performClick()
            assertEquals("pending_payment", onlyTask().orderStatus)
            tap("取消支付")
            // This is the dialog's own 取消支付 button; the page button has the same text.
            inDialog("取消支付").performClick()
            compose.waitForText("订单已关闭，任务未发布")
            compose.onNodeWithText("已取消").assertExists()
            compose.onAllNodesWithText("立即支付").assertCountEquals(0)
        }
        assertEquals("cancelled", onlyTask().orderStatus)
    }

    @Test
    fun reuseRefillsTheFormFromTheCreatedTaskAndStartNewEmptiesIt() {
        publisher("13800000077")
        standIn.launch().use {
            openPreview(title = "每日签到")
            compose.onNodeWithText("先创建订单，稍后支付").performClick()
            compose.waitForText("任务已创建，等待支付")
            // Reuse refills the form from the created task, including its title and claim
            // deadline.
            compose.onNodeWithText("再发一个同样的任务").performClick()
            compose.waitForText("下一步：确认费用")
            compose.onNodeWithText("每日签到").assertExists()
            compose.onNodeWithText("2030-01-31 18:00").assertExists()
            compose.onNodeWithText("下一步：确认费用").performClick()
            compose.waitForText("先创建订单，稍后支付")
            compose.onNodeWithText("先创建订单，稍后支付").performClick()
            compose.waitForText("任务已创建，等待支付")
            // Starting a new task empties the form, so the old title is gone.
            compose.onNodeWithText("发布新任务").performClick()
            compose.waitForText("下一步：确认费用")
            compose.onAllNodesWithText("每日签到").assertCountEquals(0)
        }
        // Both orders reached the server with the same title.
        assertEquals(listOf("每日签到", "每日签到"), synchronized(store) { store.tasks.values.map { it.title } })
    }

    @Test
    fun formRulesNameEachFaultAndTheFirstFaultInFormOrderIsScrolledTo() {
        publisher("13800000078")
        val vm = MainViewModel(ApplicationProvider.getApplicationContext())
        fun errors() = vm.state.value.createTaskErrors
        // A change marks only its own field as touched. Errors are still computed for every field,
        // so the step error is already present.
        vm.onAction(MainAction.TitleChanged("关注"))
        assertEquals(setOf(FIELD_TITLE), vm.state.value.createTaskTouched)
        assertEquals("请至少填写一个操作步骤", errors().instructionSteps)
        // "abc" and "-1" are rejected, while 0.5 counts as a positive amount.
        listOf("abc" to "单价需为大于 0 的金额", "-1" to "单价需为大于 0 的金额", "0.5" to null).forEach { (text, message) ->
            vm.onAction(MainAction.UnitPriceChanged(text))
            assertEquals(text, message, errors().unitPrice)
        }
        // The count must be a positive integer, so 1.5 and 0 fail.
        listOf("1.5" to "任务数量需为大于 0 的整数", "0" to "任务数量需为大于 0 的整数", "3" to null).forEach { (text, message) ->
            vm.onAction(MainAction.TotalCountChanged(text))
            assertEquals(text, message, errors().totalCount)
        }
        // 30 February is not a real date and fails as a format error, like the slash format; a
        // past time fails on its own rule.
        listOf(
            "2030-02-30 10:00" to "请按 2025-01-31 18:00 的格式填写",
            "2030/01/02 10:00" to "请按 2025-01-31 18:00 的格式填写",
            "2020-01-02 10:00" to "领取截止时间需晚于当前时间",
            "2030-01-02 10:00" to null,
        ).forEach { (text, message) ->
            vm.onAction(MainAction.ClaimDeadlineChanged(text))
            assertEquals(text, message, errors().claimDeadlineAt)
        }
        // The task deadline one minute before the claim deadline fails; an equal time passes,
        // since only earlier is refused.
        vm.onAction(MainAction.DeadlineChanged("2030-01-02 09:59"))
        assertEquals("任务截止时间不能早于领取截止时间", errors().deadlineAt)
        vm.onAction(MainAction.DeadlineChanged("2030-01-02 10:00"))
        assertNull(errors().deadlineAt)
        vm.onAction(MainAction.AddInstructionStep)
        // Step 2 gets an image but no text, which is enough for an error naming step 2.
        vm.onAction(MainAction.AddCreateStepImages(1, listOf(image("s.png"))))
        vm.await { it.createTaskForm.instructionSteps[1].images.isNotEmpty() }
        assertEquals("请填写第 2 步的说明", errors().instructionSteps)
        // The title is filled, so the first faulty field in form order is description.
        vm.onAction(MainAction.SubmitCreateTask)
        assertEquals("description", vm.state.value.createTaskScrollToField)
        assertEquals("请填写提交要求", errors().submitRequirement)
        // Clearing the scroll target lets the next submit set it again.
        vm.onAction(MainAction.CreateTaskScrollHandled)
        vm.onAction(MainAction.DescriptionChanged("说明"))
        vm.onAction(MainAction.SubmitCreateTask)
        // With the description filled, the first faulty field is now the steps, and still no quote
        // is requested.
        assertEquals("instructionSteps", vm.state.value.createTaskScrollToField)
        assertNull(vm.state.value.createTaskQuote)
    }

    @Test
    fun imageAndStepLimitsHoldAndAnUnreadableFileIsReported() {
        publisher("13800000079")
        val vm = MainViewModel(ApplicationProvider.getApplicationContext())
        val files = (1..7).map { image("l$it.png") }
        // Four files go to the description, only 3 are kept, and a notice names the limit.
        vm.onAction(MainAction.AddCreateImages(ImageTarget.Description, files.take(4)))
        vm.await { !it.isUploadingTaskImage && it.createTaskForm.descriptionImages.size == 3 }
        assertEquals("最多上传 3 张图片", vm.state.value.notice?.message)
        // More images for the full description are dropped, while 7 for the requirement are cut to
        // 6.
        vm.onAction(MainAction.AddCreateImages(ImageTarget.Description, files.take(1)))
        vm.onAction(MainAction.AddCreateImages(ImageTarget.Requirement, files))
        vm.await { !it.isUploadingTaskImage && it.createTaskForm.requirementImages.size == 6 }
        // 3 + 6 = 9 uploads: files past a limit are never sent.
        assertEquals(9, synchronized(store) { store.uploads.size })
        // Six adds stop at 5 steps, and six removes below stop at 1.
        repeat(6) { vm.onAction(MainAction.AddInstructionStep) }
        assertEquals(5, vm.state.value.createTaskForm.instructionSteps.size)
        // Step index 4 takes at most 3 images, the same as the description.
        vm.onAction(MainAction.AddCreateStepImages(4, files.take(4)))
        vm.await { !it.isUploadingTaskImage && it.createTaskForm.instructionSteps[4].images.size == 3 }
        vm.onAction(MainAction.RemoveCreateStepImage(4, vm.state.value.createTaskForm.instructionSteps[4].images[0].url))
        assertEquals(2, vm.state.value.createTaskForm.instructionSteps[4].images.size)
        repeat(6) { vm.onAction(MainAction.RemoveInstructionStep(0)) }
        assertEquals(1, vm.state.value.createTaskForm.instructionSteps.size)
        vm.onAction(MainAction.RemoveCreateImage(ImageTarget.Requirement, vm.state.value.createTaskForm.requirementImages[0].url))
        // A file that was never written cannot be read; a notice reports it and the requirement
        // keeps 5 images.
        vm.onAction(MainAction.AddCreateImages(ImageTarget.Requirement, listOf(Uri.fromFile(File(temp.root, "gone.png")).toString())))
        vm.await { !it.isUploadingTaskImage }
        assertEquals("无法读取所选图片", vm.state.value.notice?.message)
        assertEquals(5, vm.state.value.createTaskForm.requirementImages.size)
    }

    @Test
    fun theCountdownRunsEachSecondAndAtZeroTheClosedOrderIsShown() {
        publisher("13800000080")
        val start = Instant.now()
        synchronized(store) {
            store.clock = Clock.fixed(start, ZoneId.systemDefault())
            // A 125-second payment window on a stopped server clock.
            store.settings.paymentWindow = Duration.ofSeconds(125)
        }
        val vm = viewModelWithForm()
        vm.onAction(MainAction.SubmitCreateTask)
        vm.await { it.createTaskQuote != null }
        vm.onAction(MainAction.CreatePendingTask)
        vm.await { it.paymentCountdown != null }
        assertEquals(125L, vm.state.value.paymentCountdown?.remainingSeconds)
        // Five seconds of looper time take the countdown from 125 to 120.
        idleFor(5_000)
        assertEquals(120L, vm.state.value.paymentCountdown?.remainingSeconds)
        // The server clock jumps to the window's end, so the server reports the order closed when
        // the app asks.
        synchronized(store) { store.clock = Clock.fixed(start.plusSeconds(125), ZoneId.systemDefault()) }
        idleFor(119_000)
        assertEquals(1L, vm.state.value.paymentCountdown?.remainingSeconds)
        // The last second brings the countdown to zero; the app then fetches the order, shows it
        // closed and clears the countdown.
        idleFor(1_000)
        vm.await { it.createdTaskFeedback?.orderStatus == "closed" }
        assertNull(vm.state.value.paymentCountdown)
        assertEquals("订单已关闭，任务未发布", vm.state.value.notice?.message)
    }

    @Test
    fun anExternalPaymentIsCheckedTenTimesTwoSecondsApartThenSixTimesTenSecondsApart() {
        publisher("13800000081")
        // With the stand-in's clock stopped, each unpaid answer resets the countdown to the full
        // window: the countdown tells when the last check was answered.
        synchronized(store) {
            store.clock = Clock.fixed(Instant.now(), ZoneId.systemDefault())
            store.settings.paymentWindow = Duration.ofHours(1)
        }
        val vm = viewModelWithForm()
        vm.onAction(MainAction.SubmitCreateTask)
        vm.await { it.createTaskQuote != null }
        // Paying through the external channel returns a checkout URL instead of paying at once.
        vm.onAction(MainAction.ConfirmCreateTask("zpay_alipay"))
        vm.await { it.externalCheckoutUrl != null }
        // Reporting that the checkout opened clears the URL and starts polling.
        vm.onAction(MainAction.ExternalCheckoutOpened(true))
        assertNull(vm.state.value.externalCheckoutUrl)
        fun left() = vm.state.value.paymentCountdown?.remainingSeconds
        // Just before each poll the countdown has lost (millis − 1) / 1000 whole seconds. For
        // example, 1999 ms gives 3599. One more millisecond triggers the poll, and its unpaid
        // reply resets the countdown to 3600.
        fun checkedAfter(millis: Long) {
            idleFor(millis - 1)
            assertEquals(3600L - (millis - 1) / 1000, left())
            idleFor(1)
            vm.await { left() == 3600L }
        }
        // Ten checks 2 s apart, then six checks 10 s apart.
        repeat(10) { checkedAfter(2_000) }
        repeat(6) { checkedAfter(10_000) }
        // After the 16th check, 600 s pass without a poll, so the countdown falls to 3000; the
        // sleep lets any late reply land first.
        idleFor(600_000)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3000L, left())
        val taskId = onlyTask().id
        assertEquals(taskId, vm.state.value.externalPaymentTaskId)
        synchronized(store) { onlyTask().orderStatus = "paid" }
        // Once polling has stopped, a manual refresh still finds the order paid and clears the
        // pending id and the countdown.
        vm.onAction(MainAction.RefreshExternalPaymentStatus(taskId))
        vm.await { it.notice?.message == "支付成功，任务已发布" }
        assertNull(vm.state.value.externalPaymentTaskId)
        assertNull(vm.state.value.paymentCountdown)
    }

    @Test
    fun aRechargeMarkedPaidIsSeenByThePollAndTheWalletReloads() {
        publisher("13800000082")
        val vm = MainViewModel(ApplicationProvider.getApplicationContext())
        vm.onAction(MainAction.RechargeWallet(50.0))
        vm.await { it.externalCheckoutUrl != null }
        vm.onAction(MainAction.ExternalCheckoutOpened(true))
        // Handing off to the browser ends the submitting flag right away.
        assertFalse(vm.state.value.isSubmittingRecharge)
        synchronized(store) { store.rechargeOrders.values.single().status = "paid" }
        // The first poll, two seconds later, finds the recharge paid and reloads the wallet to 50.
        idleFor(2_000)
        vm.await { it.wallet?.balanceAmount == 50.0 }
        assertEquals("充值成功，¥50.00 已到账", vm.state.value.notice?.message)
        assertNull(vm.state.value.externalRechargeOrderId)
    }
}
