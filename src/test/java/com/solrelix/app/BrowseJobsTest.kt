/*
 * Drives MainActivity through task browsing, seeding users, tasks, follows and favorites
 * beforehand through standIn.repository and standIn.server.store. Each test registers and logs in
 * accounts, publishes tasks with publish, stores the viewer's session with signedIn and only then
 * calls launch, so the app starts signed in over the seeded data. Inside launch most tests act on
 * the compose tree and wait for texts, while two drive MainViewModel directly and wait on its
 * state. Every direct store access is wrapped in synchronized(standIn.server.store), and store
 * checks placed after launch run once the activity has closed.
 */
package com.solrelix.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solrelix.app.data.model.CreateTaskRequest
import com.solrelix.app.data.model.LoginData
import com.solrelix.app.data.model.TaskImageRef
import com.solrelix.app.data.model.TaskInstructionStepRequest
import com.solrelix.app.testing.StandInRule
import com.solrelix.app.testing.authorization
import com.solrelix.app.testing.waitForText
import com.solrelix.app.ui.MainAction
import com.solrelix.app.ui.MainViewModel
import com.solrelix.app.ui.TaskSquareSort
import com.solrelix.app.ui.UserRelationType
import com.solrelix.app.ui.taskFeedBucket
import com.solrelix.stub.TaskRecord
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Browsing jobs through MainActivity against the stand-in server: the square, task search, task
 * detail, favorites, public profiles, follow lists and the bottom dock.
 */
@RunWith(AndroidJUnit4::class)
class BrowseJobsTest {
    /**
     * Order 0 makes StandInRule the outer rule, set up before the compose rule and torn down after
     * it.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    /**
     * The empty rule starts no activity; launch opens one through standIn and this rule queries
     * whatever it shows.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /** Publishes a task as [publisher] and plays the payment provider confirming its order. */
    private fun publish(publisher: LoginData, title: String, price: Double = 1.0, count: Int = 3, edit: TaskRecord.() -> Unit = {}): Int {
        // Formats a time a number of days ahead of now. For example, at(2) is two days from now as
        // "yyyy-MM-dd HH:mm:ss", so the claim deadline falls one day before the task deadline.
        val at = { days: Long -> LocalDateTime.now().plusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) }
        val request = CreateTaskRequest(
            title = title, description = "$title 的说明", unitPrice = price, totalCount = count,
            claimDeadlineAt = at(2), deadlineAt = at(3), submitRequirement = "上传完成截图",
        )
        // runBlocking waits for the create call, so the task id is known before the stored record
        // is edited.
        val id = runBlocking { standIn.repository.request { createTask(publisher.authorization, request) } }.taskId
        // orderStatus is set before edit runs, so a test's edit can still change any field,
        // orderStatus included; the lock is the store's monitor, held for every direct store
        // access in these tests.
        synchronized(standIn.server.store) { standIn.server.store.tasks.getValue(id).apply { orderStatus = "paid" }.edit() }
        return id
    }

    /** Registers [mobile], stores its session for the app's start and returns it. */
    private fun signedIn(mobile: String, nickname: String): LoginData {
        standIn.register(mobile, nickname = nickname)
        // also returns the login after storing it, so callers keep the user id and authorization
        // for later server calls.
        return standIn.login(mobile).also(standIn::storeSession)
    }

    /** Starts MainActivity and hands its ViewModel to [block]; a failure prints the screen. */
    private fun launch(block: (MainViewModel) -> Unit) = standIn.launch().use { scenario ->
        var viewModel: MainViewModel? = null
        // onActivity runs its block before returning, so viewModel is set before block runs;
        // ViewModelProvider with the activity as owner returns the instance the activity itself
        // uses.
        scenario.onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
        // Any failure, assertion or wait timeout alike, first dumps the semantics trees and is
        // then rethrown unchanged, so the test still fails.
        try { block(viewModel!!) } catch (e: Throwable) { dump(); throw e }
    }

    /**
     * Every root is printed, not only the first, because dialogs and popups sit in semantics roots
     * of their own.
     */
    private fun dump() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach {
        println(compose.onAllNodes(isRoot())[it].printToString())
    }

    /** The texts starting with [prefix] (seeded titles) on screen, top first. */
    private fun titles(prefix: String): List<String> = compose.onAllNodes(
        SemanticsMatcher("title") { node -> node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { it.text.startsWith(prefix) } == true },
    ).fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }.filter { it.startsWith(prefix) }.distinct()

    /**
     * Waits up to ten seconds until no node shows exactly this text; a timeout fails the test.
     */
    private fun waitGone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Waits for a ViewModel state, letting the main looper deliver the server's answers meanwhile. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * onNode expects exactly one node supporting scroll-to-index; with none or several on screen,
     * the calls on it fail.
     */
    private fun list() = compose.onNode(hasScrollToIndexAction())

    /**
     * Requiring the Button role keeps plain texts with the same label from matching.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    /**
     * Used to count buttons, for example whether any or exactly one "已关注" button exists.
     */
    private fun buttons(text: String) =
        compose.onAllNodes(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    /** Taps a bottom dock entry (drawn after the screen, so its label is the last one). */
    private fun dock(label: String) = compose.onAllNodesWithText(label).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

    /**
     * Waits up to ten seconds for at least one node with this content description.
     */
    private fun waitDesc(description: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Thirteen tasks get price n and weight 20 − n. 悬赏1 thus has the highest weight (19) and the
     * lowest price, and 悬赏13 has the highest price.
     */
    @Test
    fun squareShowsSortedFeedPagesRefreshesAndDismissesAnnouncements() {
        standIn.register("13900000001", nickname = "发布人")
        val publisher = standIn.login("13900000001")
        (1..13).forEach { publish(publisher, "悬赏$it", price = it.toDouble()) { weight = 20 - it } }
        signedIn("13900000002", "浏览者")
        launch {
            compose.waitForText("悬赏1")
            // In the opening order 悬赏1, whose weight of 19 is the highest, comes first.
            assertEquals("悬赏1", titles("悬赏").first())
            compose.onNodeWithText("欢迎使用").assertIsDisplayed()
            compose.onNodeWithContentDescription("关闭公告").performClick()
            waitGone("欢迎使用")
            // Sorting by highest price puts 悬赏13, at price 13, on top.
            compose.onNodeWithText("价格最高").performClick()
            compose.waitUntil(10_000) { titles("悬赏").firstOrNull() == "悬赏13" }
            // Thirteen tasks exceed one page, so 悬赏1, the cheapest and thus last, only arrives
            // once scrolling near the end loads more.
            list().performScrollToIndex(11)
            compose.waitUntil(10_000) { "悬赏1" in titles("悬赏") }
            // This task is published after the feed has loaded, so it only shows once the list
            // reloads.
            publish(publisher, "悬赏99", price = 99.0)
            list().performScrollToIndex(0)
            // With the list back at index 0, a swipe from just below its top edge down to its
            // bottom reloads the feed; 悬赏99, at price 99, then leads the price order.
            list().performTouchInput { swipeDown(startY = top + 10f, endY = bottom) }
            compose.waitUntil(10_000) { titles("悬赏").firstOrNull() == "悬赏99" }
        }
    }

    @Test
    fun searchFindsTasksAndUsersAndOpensThem() {
        standIn.register("13900000011", nickname = "苹果达人")
        val publisher = standIn.login("13900000011")
        (1..13).forEach { publish(publisher, "苹果$it") }
        publish(publisher, "香蕉测评")
        signedIn("13900000012", "浏览者")
        launch {
            compose.waitForText("苹果")
            compose.onNodeWithContentDescription("搜索任务").performClick()
            compose.waitForText("香蕉测评")
            compose.onNode(hasSetTextAction()).performTextInput("苹果")
            compose.onNodeWithText("搜索").performClick()
            // The search screen lists 香蕉测评 before any keyword is entered, so its disappearance
            // shows that the 苹果 filter has been applied.
            waitGone("香蕉测评")
            // Thirteen matches exceed one page, so 苹果1 appears only after scrolling loads more.
            list().performScrollToIndex(11)
            compose.waitUntil(10_000) { "苹果1" in titles("苹果") }
            // The user tab finds the publisher because the nickname 苹果达人 holds the keyword.
            compose.onNodeWithText("用户").performClick()
            compose.waitForText("苹果达人")
            compose.onAllNodesWithText("苹果达人")[0].performClick()
            compose.waitForText("个人主页")
            compose.onNodeWithContentDescription("返回").performClick()
            compose.onNodeWithText("任务").performClick()
            compose.waitForText("苹果13")
            compose.onAllNodesWithText("苹果13")[0].performClick()
            compose.waitForText("任务详情")
            // The submit requirement set by publish is expected on the detail screen.
            compose.waitForText("上传完成截图")
            compose.onNodeWithContentDescription("返回").performClick()
            // Clearing the keyword brings back the empty-search prompt.
            compose.onNodeWithContentDescription("清空").performClick()
            compose.waitForText("输入关键词查找任务。")
        }
    }

    @Test
    fun taskDetailShowsTheTaskFavoritesAndClaims() {
        standIn.register("13900000021", nickname = "王老板")
        val publisher = standIn.login("13900000021")
        // PNG is uploaded as the multipart part "file" named a.png, so the task can reference the
        // stored image by its id.
        val image = runBlocking {
            standIn.repository.request {
                uploadImage(publisher.authorization, MultipartBody.Part.createFormData("file", "a.png", PNG.toRequestBody("image/png".toMediaType())))
            }
        }
        // Fixed far-future deadlines keep the task claimable and make its dates checkable as text.
        val request = CreateTaskRequest(
            title = "关注公众号", description = "关注后截图", unitPrice = 2.5, totalCount = 3,
            instructionSteps = listOf(TaskInstructionStepRequest("搜索公众号并关注")),
            requirementImages = listOf(TaskImageRef(imageId = image.id)),
            claimDeadlineAt = "2099-01-01 10:00:00", deadlineAt = "2099-01-02 10:00:00", submitRequirement = "上传关注截图",
        )
        val taskId = runBlocking { standIn.repository.request { createTask(publisher.authorization, request) } }.taskId
        // The order is marked paid by hand instead of through publish, because this request
        // carries steps and images that publish cannot pass.
        synchronized(standIn.server.store) { standIn.server.store.tasks.getValue(taskId).orderStatus = "paid" }
        val viewer = signedIn("13900000022", "浏览者")
        launch {
            compose.waitForText("关注公众号")
            compose.onAllNodesWithText("关注公众号")[0].performClick()
            compose.waitForText("王老板")
            // Each text is matched as a substring: ¥2.50 is unitPrice 2.5, "3 份" is the total
            // count, the dates come from the two deadlines and "第 1 步" numbers the single
            // instruction step.
            listOf("¥2.50", "3 份", "2099-01-01", "2099-01-02", "关注后截图", "第 1 步", "搜索公众号并关注", "上传关注截图", "验收图片")
                .forEach { compose.onAllNodesWithText(it, substring = true)[0].assertExists() }
            compose.onNodeWithContentDescription("收藏").performClick()
            // Once the favorite succeeds, a node described as 取消收藏 appears.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("参与任务").performClick()
            compose.waitForText("领取成功")
            compose.onNodeWithText("知道了").performClick()
            // One claim out of three shares leaves "2 份" on the detail.
            compose.waitForText("2 份")
            compose.onNodeWithText("去查看订单").performClick()
            // The claims screen is recognized by its 搜索我的接单 description.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("搜索我的接单").fetchSemanticsNodes().isNotEmpty() }
        }
        // This runs after launch has closed the activity. favorites is a map keyed by task id, so
        // `in` checks its keys, and exactly one sub-task claimed by the viewer must exist for this
        // task.
        synchronized(standIn.server.store) {
            val user = standIn.server.store.users.getValue(viewer.user.id)
            assertTrue(taskId in user.favorites)
            assertEquals(1, standIn.server.store.subTasks.values.count { it.claimerId == viewer.user.id && it.taskId == taskId })
        }
    }

    @Test
    fun favoritesListOpensAndUnfavoritesTasks() {
        standIn.register("13900000031", nickname = "发布人")
        val publisher = standIn.login("13900000031")
        val first = publish(publisher, "收藏甲")
        val second = publish(publisher, "收藏乙")
        val viewer = signedIn("13900000032", "浏览者")
        // Both favorites are made through the API before launch, so the app loads them at start.
        runBlocking { for (id in listOf(first, second)) standIn.repository.request { favoriteTask(viewer.authorization, id) } }
        launch {
            dock("我的")
            compose.waitForText("我的收藏")
            // Scrolls the single scrollable node by 200 pixels through the semantics action before
            // the 我的收藏 entry is tapped.
            compose.onNode(hasScrollAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 200f) }
            compose.onNodeWithText("我的收藏").performClick()
            compose.waitForText("收藏乙")
            compose.onNodeWithText("收藏甲").assertIsDisplayed()
            // The first heart belongs to 收藏乙, the task favorited last, as the wait for that row to
            // vanish shows.
            compose.onAllNodesWithContentDescription("已收藏")[0].performClick()
            waitGone("收藏乙")
            compose.onNodeWithText("收藏甲").performClick()
            compose.waitForText("任务详情")
            waitDesc("取消收藏")
        }
        // Only the first task remains favorited on the server.
        assertEquals(setOf(first), synchronized(standIn.server.store) { standIn.server.store.users.getValue(viewer.user.id).favorites.keys })
    }

    @Test
    fun publicProfileShowsTheUserFollowsAndOpensTheirTasks() {
        standIn.register("13900000041", nickname = "李师傅")
        val publisher = standIn.login("13900000041")
        publish(publisher, "修水管")
        publish(publisher, "换灯泡")
        signedIn("13900000042", "浏览者")
        launch {
            compose.waitForText("换灯泡")
            compose.onAllNodesWithText("换灯泡")[0].performClick()
            compose.waitForText("李师傅")
            // Tapping the publisher's name on the detail opens their public profile, which lists
            // their tasks.
            compose.onNodeWithText("李师傅").performClick()
            compose.waitForText("修水管")
            button("关注").performClick()
            compose.waitUntil(10_000) { buttons("已关注").fetchSemanticsNodes().isNotEmpty() }
            // The follower count and its caption match as one node carrying both texts, showing
            // one follower after the tap.
            compose.onNode(hasText("1") and hasText("粉丝")).assertExists()
            compose.onNodeWithText("修水管").performClick()
            // Opening a task from the profile replaces the profile with the task detail.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("个人主页").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("任务详情").assertIsDisplayed()
            compose.waitForText("修水管")
        }
    }

    @Test
    fun followerListPagesFollowsPerRowAndOpensUsers() {
        standIn.register("13900000051", nickname = "人气王")
        val star = standIn.login("13900000051")
        publish(star, "人气任务")
        val viewer = signedIn("13900000052", "浏览者")
        // The viewer follows first, so it is the earliest of the 21 followers.
        runBlocking { standIn.repository.request { followUser(viewer.authorization, star.user.id) } }
        for (i in 1..20) {
            // For i = 1..20 this gives the mobiles 13900000101 to 13900000120.
            val mobile = "139000001%02d".format(i)
            standIn.register(mobile, nickname = "粉丝$i")
            runBlocking { standIn.repository.request { followUser(standIn.login(mobile).authorization, star.user.id) } }
        }
        launch {
            compose.waitForText("人气任务")
            compose.onAllNodesWithText("人气任务")[0].performClick()
            compose.waitForText("人气王")
            compose.onNodeWithText("人气王").performClick()
            // That makes 21 followers: the viewer plus twenty fans.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("21") and hasText("粉丝")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText("21") and hasText("粉丝")).performClick()
            compose.waitForText("粉丝 21")
            // 粉丝20, followed last, is expected among the first rows shown.
            compose.waitForText("粉丝20")
            // The first follow button follows 粉丝20, as its profile shows at the end.
            buttons("关注")[0].performClick()
            compose.waitUntil(10_000) { buttons("已关注").fetchSemanticsNodes().size == 1 }
            // Index 20 is the 21st row, the viewer's own, labeled 本人.
            list().performScrollToIndex(20)
            compose.waitForText("本人")
            compose.onNodeWithText("浏览者").performClick()
            compose.waitForText("个人主页")
            // The viewer's own profile counts two follows, the star and the fan just followed, and
            // shows neither follow button.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("2") and hasText("关注")).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(buttons("关注").fetchSemanticsNodes().isEmpty() && buttons("已关注").fetchSemanticsNodes().isEmpty())
            compose.onNodeWithContentDescription("返回").performClick()
            list().performScrollToIndex(0)
            compose.onNodeWithText("粉丝20").performClick()
            // 粉丝20's profile shows 已关注, reflecting the follow made from the list.
            compose.waitUntil(10_000) { buttons("已关注").fetchSemanticsNodes().isNotEmpty() && compose.onAllNodesWithText("个人主页").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun bottomDockSwitchesTabsRestoresThemAndHidesOnFullScreenRoutes() {
        standIn.register("13900000061", nickname = "发布人")
        val publisher = standIn.login("13900000061")
        (1..8).forEach { publish(publisher, "悬赏$it") { weight = 20 - it } }
        signedIn("13900000062", "浏览者")
        launch {
            compose.waitForText("悬赏1")
            // Scrolling to index 6 pushes 悬赏1 off screen; its absence after the round trip through
            // the tabs shows the square kept its scroll position.
            list().performScrollToIndex(6)
            compose.waitUntil(10_000) { "悬赏1" !in titles("悬赏") }
            dock("已发布")
            waitDesc("搜索我的发布")
            dock("接单")
            waitDesc("搜索我的接单")
            dock("我的")
            compose.waitForText("我的收藏")
            dock("任务广场")
            waitDesc("搜索任务")
            assertTrue("悬赏1" !in titles("悬赏") && "悬赏7" in titles("悬赏"))
            // The publish screen hides the dock, so no 接单 label remains while it is open.
            compose.onNodeWithContentDescription("发布").performClick()
            compose.waitForText("发布任务")
            assertTrue(compose.onAllNodesWithText("接单").fetchSemanticsNodes().isEmpty())
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForText("接单")
            // The search screen hides the dock as well.
            compose.onNodeWithContentDescription("搜索任务").performClick()
            compose.waitForText("搜索任务标题或描述")
            assertTrue(compose.onAllNodesWithText("接单").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun claimIsRefusedOnOwnFullAndSignedOutTasks() {
        standIn.register("13900000071", nickname = "发布人")
        val publisher = standIn.login("13900000071")
        val last = publish(publisher, "最后一份", count = 1)
        publish(publisher, "还有名额")
        val viewer = signedIn("13900000072", "浏览者")
        // The viewer's own task shows a disabled 我的任务 button in place of the claim button.
        publish(viewer, "自己的任务")
        standIn.register("13900000073")
        val other = standIn.login("13900000073")
        launch {
            compose.waitForText("自己的任务")
            compose.onAllNodesWithText("自己的任务")[0].performClick()
            compose.waitForText("我的任务")
            button("我的任务").assertIsNotEnabled()
            compose.onNodeWithContentDescription("返回").performClick()
            list().performScrollToNode(hasText("最后一份"))
            compose.onAllNodesWithText("最后一份")[0].performClick()
            compose.waitForText("参与任务")
            // Another user takes the only share after the viewer has opened the detail, so the
            // viewer's claim reaches the server on a full task.
            runBlocking { standIn.repository.request { claimTask(other.authorization, last) } }
            button("参与任务").performClick()
            compose.waitForText("任务名额已满")
            // The message disappears on its own.
            waitGone("任务名额已满")
            compose.onNodeWithContentDescription("返回").performClick()
            list().performScrollToNode(hasText("还有名额"))
            compose.onAllNodesWithText("还有名额")[0].performClick()
            compose.waitForText("参与任务")
            // Removes each session entry whose value is the viewer's user id, so the next request
            // from the app fails as signed out.
            synchronized(standIn.server.store) { standIn.server.store.sessions.values.removeIf { it == viewer.user.id } }
            button("参与任务").performClick()
            // The app answers with 登录已失效 and, once that is confirmed, returns to the sign-in
            // prompt.
            compose.waitForText("登录已失效")
            compose.onNodeWithText("确定").performClick()
            compose.waitForText("登录后开始接单与发布任务")
        }
    }

    @Test
    fun feedBucketsFollowTheSortKeysPageAndStopWhenExhausted() {
        standIn.register("13900000081", nickname = "发布人")
        val publisher = standIn.login("13900000081")
        // Eight fillers plus five tasks that each lead one sort key make thirteen tasks.
        repeat(8) { publish(publisher, "填充$it") }
        val top = mapOf(
            TaskSquareSort.Weight to publish(publisher, "权重最高") { weight = 9 },
            TaskSquareSort.Price to publish(publisher, "单价最高", price = 50.0),
            TaskSquareSort.ViewCount to publish(publisher, "看的最多") { viewCount = 99 },
            TaskSquareSort.RemainingCount to publish(publisher, "名额最多", count = 90),
            TaskSquareSort.CreatedAt to publish(publisher, "刚刚发布"),
        )
        signedIn("13900000082", "浏览者")
        launch { vm ->
            val state = { vm.state.value }
            for (sort in TaskSquareSort.entries) {
                vm.onAction(MainAction.TaskFeedSortChanged(sort))
                until { state().taskFeedBucket(sort).hasLoaded }
                val bucket = state().taskFeedBucket(sort)
                // For each sort the key's leader comes first; page 1 holds 12 of the 13 tasks, and
                // more remain.
                assertEquals(listOf(top[sort], 12, 1, 13, true), listOf(bucket.tasks.first().taskId, bucket.tasks.size, bucket.page, bucket.total, bucket.hasMore))
            }
            // There is one bucket per sort, keyed by apiValue, once every sort has been visited.
            assertEquals(TaskSquareSort.entries.map { it.apiValue }.toSet(), state().taskFeedBuckets.keys)
            vm.onAction(MainAction.TaskFeedSortChanged(TaskSquareSort.Weight))
            // The Weight bucket is already loaded, so switching back starts no reload.
            assertFalse(state().isLoadingTasks)
            vm.onAction(MainAction.LoadMoreTasks)
            until { state().taskFeedBucket().page == 2 }
            // Page two adds the thirteenth task with no repeat and leaves nothing more.
            state().taskFeedBucket().let { assertEquals(listOf(13, 13, false), listOf(it.tasks.size, it.tasks.distinctBy { t -> t.taskId }.size, it.hasMore)) }
            vm.onAction(MainAction.LoadMoreTasks)
            // With hasMore false, a further LoadMoreTasks starts no request.
            assertFalse(state().isLoadingMoreTasks)
            // A task published between two pages shifts page 2 by one: the repeated row is dropped.
            vm.onAction(MainAction.TaskFeedSortChanged(TaskSquareSort.CreatedAt))
            // Newest first, page 1 held the 12 newest tasks. This task pushes them all down one
            // row, so page 2 (rows 13 and 14) returns the old 12th, already held and dropped, and
            // the old 13th.
            publish(publisher, "翻页间新增")
            vm.onAction(MainAction.LoadMoreTasks)
            until { state().taskFeedBucket().page == 2 }
            // That gives 13 tasks, all distinct, against a total of 14, so more is still reported.
            state().taskFeedBucket().let { assertEquals(listOf(13, 13, 14, true), listOf(it.tasks.size, it.tasks.distinctBy { t -> t.taskId }.size, it.total, it.hasMore)) }
            vm.onAction(MainAction.LoadMoreTasks)
            // Page 3 starts at row 25 and brings nothing, so the list stays at 13 and stops; the
            // new task never enters this bucket.
            until { state().taskFeedBucket().page == 3 }
            assertEquals(listOf(13, false), state().taskFeedBucket().let { listOf(it.tasks.size, it.hasMore) })
        }
    }

    @Test
    fun favoriteAndFollowStateStayInStepAcrossScreens() {
        standIn.register("13900000091", nickname = "甲")
        val publisher = standIn.login("13900000091")
        val first = publish(publisher, "任务甲")
        val second = publish(publisher, "任务乙")
        standIn.register("13900000092", nickname = "乙")
        val fan = standIn.login("13900000092")
        val viewer = signedIn("13900000093", "浏览者")
        runBlocking {
            // fan follows the publisher, so the publisher's follower list holds exactly fan.
            standIn.repository.request { followUser(fan.authorization, publisher.user.id) }
            standIn.repository.request { favoriteTask(viewer.authorization, second) }
        }
        launch { vm ->
            val state = { vm.state.value }
            // Waits for both the feed and the signed-in user's own profile before checking the
            // state loaded at start.
            until { state().taskFeedBucket().hasLoaded && state().userProfile != null }
            assertEquals(setOf(second), state().favoriteTaskIds)
            vm.onAction(MainAction.LoadTaskDetail(first))
            until { state().selectedTask?.taskId == first }
            vm.onAction(MainAction.ToggleFavorite(first))
            // Favoriting the open task adds it to favoriteTasks ahead of second and marks the
            // selected task as favorited.
            until { state().favoriteTasks.size == 2 }
            assertEquals(listOf(setOf(first, second), listOf(first, second), true), state().let { listOf(it.favoriteTaskIds, it.favoriteTasks.map { t -> t.taskId }, it.selectedTask?.isFavorited) })
            vm.onAction(MainAction.ToggleFavorite(second))
            // Unfavoriting second, which is not the open task, removes it from both
            // favoriteTaskIds and favoriteTasks.
            until { second !in state().favoriteTaskIds }
            assertEquals(listOf(first), state().favoriteTasks.map { it.taskId })

            vm.onAction(MainAction.LoadUserRelations(publisher.user.id, UserRelationType.Followers))
            until { state().relationUsers.map { it.id } == listOf(fan.user.id) }
            vm.onAction(MainAction.LoadUserProfile(fan.user.id))
            until { state().viewedUserProfile?.id == fan.user.id }
            // One follow updates three places: the fan's row in the relation list, the viewed
            // profile's follower count and the viewer's own following count.
            vm.onAction(MainAction.ToggleFollow(fan.user.id))
            until { state().viewedUserProfile?.isFollowing == true }
            assertEquals(listOf(true, 1, 1), state().let { listOf(it.relationUsers.single().isFollowing, it.viewedUserProfile?.followerCount, it.userProfile?.followingCount) })
            vm.onAction(MainAction.LoadUserProfile(viewer.user.id))
            until { state().viewedUserProfile?.isSelf == true }
            // The viewer's own profile, now the viewed one, shows the follow too.
            assertEquals(1, state().viewedUserProfile?.followingCount)
            // Unfollowing while the own profile is viewed clears the relation row and brings both
            // following counts back to 0.
            vm.onAction(MainAction.ToggleFollow(fan.user.id))
            until { !state().relationUsers.single().isFollowing }
            assertEquals(listOf(0, 0), state().let { listOf(it.viewedUserProfile?.followingCount, it.userProfile?.followingCount) })
        }
    }
}

/**
 * Base64-decoded image bytes, uploaded as image/png by taskDetailShowsTheTaskFavoritesAndClaims.
 */
private val PNG = java.util.Base64.getDecoder()
    .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
