/*
 * Robolectric tests that launch MainActivity against the in-process server held by StandInRule and
 * drive it through Compose test actions the way a person taps and types. Afterwards they check
 * what the screen shows, what the server's store holds and what the app's preferences hold. The
 * store is shared with the server, so every read or write of it here holds synchronized(store).
 * Before each tap or text input, the helpers drag the root and scroll the target into view, and
 * they wait on text or conditions with timeouts rather than fixed sleeps. Notices are waited out
 * on the compose clock so they never cover the next target.
 */
package com.solrelix.app

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solrelix.app.data.model.LoginData
import com.solrelix.app.testing.StandInRule
import com.solrelix.app.testing.authorization
import com.solrelix.app.testing.waitForText
import com.solrelix.app.ui.MainAction
import com.solrelix.app.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import java.util.Base64

/**
 * The account jobs (SMS sign-in, register, session expiry, sign-out, the profile tab, profile
 * editing, password change, feedback, support contacts) driven through MainActivity against the
 * stand-in server, then the rules they rest on: the password policy, a session refused while in
 * use, and the SMS resend countdown.
 */
@RunWith(AndroidJUnit4::class)
class AccountJobsTest {
    /**
     * Lower order runs outermost, so standIn's server and store exist before the compose rule and
     * before any test body launches the activity.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    /**
     * An empty compose rule starts no activity of its own; it attaches to whichever activity
     * standIn.launch() starts in each test.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 2)
    val temp = TemporaryFolder()

    /**
     * A getter rather than a stored value, so each use reads the store of standIn's current
     * server.
     */
    private val store get() = standIn.server.store

    /**
     * ViewModelProvider with the activity as owner returns the instance the activity itself uses.
     * onActivity runs its block synchronously on the main thread, so the variable is set before
     * the non-null assertion.
     */
    private fun ActivityScenario<MainActivity>.viewModel(): MainViewModel {
        var viewModel: MainViewModel? = null
        onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
        return viewModel!!
    }

    /** Waits for a captcha in the state ([id] reads it) and returns the code a person reads off it. */
    private fun ActivityScenario<MainActivity>.captchaCode(id: (MainViewModel) -> String): String {
        // Requires a non-blank id that the store also contains, so an id is accepted only once the
        // server has issued that captcha; it waits up to 10 seconds.
        compose.waitUntil(10_000) { id(viewModel()).isNotBlank() && synchronized(store) { id(viewModel()) in store.captchas } }
        return standIn.captchaCode(id(viewModel()))
    }

    /**
     * Reads the captcha id used by the sign-in and register forms; the password-change form passes
     * its own reader to captchaCode instead.
     */
    private fun ActivityScenario<MainActivity>.authCaptcha() = captchaCode { it.state.value.imageCaptchaId }

    /** Waits for a banner notice, then lets it time out so it no longer covers the screen. */
    private fun notice(text: String) {
        // After the text appears, the compose clock is advanced 5 seconds so the banner times out.
        // The test then waits until no node contains the text, so the next tap is not covered.
        compose.waitForText(text)
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Drags the screen a little, as a person does before reaching for a field lower down: the app
     * drops the text focus on a drag. (A field left focused while a test scrolls it out of view
     * keeps asking to be brought back, and Compose never goes idle.)
     */
    private fun drag() = compose.onAllNodes(isRoot())[0].performTouchInput { swipeUp(centerY, centerY - 80f) }

    /** [node], scrolled into view when it lies in a scrolling list, as a person would before using it. */
    private fun inView(node: SemanticsNodeInteraction) = drag().let { node.apply { runCatching { performScrollTo() } } }

    /** The text field labelled [label], in view. */
    private fun field(label: String) = inView(compose.onNode(hasText(label) and hasSetTextAction()))

    /**
     * index chooses among nodes sharing the same text; for example, 1 selects the second "注册"
     * node.
     */
    private fun click(text: String, index: Int = 0) = inView(compose.onAllNodesWithText(text)[index]).performClick()

    /**
     * Opens the profile tab and swipes its menu up to the end, as a person does to reach the last
     * rows: the dock is drawn over the bottom of the tab until then.
     */
    private fun openProfile() {
        click("我的")
        compose.waitForText("邀请码")
        // The swipe runs after the tab has loaded, so the bottom rows of the menu are past the
        // dock before any test clicks them.
        compose.onAllNodes(isRoot())[0].performTouchInput { swipeUp() }
    }

    private fun back(scenario: ActivityScenario<MainActivity>) =
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Registers the number, signs it in through the server and stores that session in the app, so
     * the next launch starts signed in. The login is returned so tests can compare its token
     * later.
     */
    private fun signedIn(mobile: String, nickname: String = "用户$mobile"): LoginData {
        standIn.register(mobile, nickname = nickname)
        return standIn.login(mobile).also { standIn.storeSession(it) }
    }

    /** A tiny PNG file standing in for an image picked from the gallery. */
    private fun pickedImage(): String {
        // The base64 text is written as the file's bytes under the temporary folder, and the file
        // URI string is returned for the avatar actions.
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        return Uri.fromFile(File(temp.root, "avatar.png").apply { writeBytes(Base64.getDecoder().decode(png)) }).toString()
    }

    /** Taps [text] (an image picker opener) and checks that the photo picker was asked for. */
    private fun assertPickerOpens(scenario: ActivityScenario<MainActivity>, tap: () -> Unit) {
        tap()
        compose.waitForIdle()
        // Robolectric records started activities instead of running them, so a non-null next
        // activity started for a result shows that the tap asked for a picker.
        scenario.onActivity { assertNotNull(shadowOf(it).nextStartedActivityForResult) }
    }

    /**
     * Walks the SMS sign-in: refresh the captcha and wait for a new id, send a wrong captcha, then
     * the right one, check the countdown, send a wrong SMS code, then the real one. It ends with a
     * stored access token.
     */
    @Test
    fun smsSignInWithCaptchaRefreshAndServerRefusals() {
        standIn.register("13800000011")
        standIn.launch().use { scenario ->
            click("验证码登录")
            field("手机号").performTextInput("13800000011")
            scenario.authCaptcha()
            val first = scenario.viewModel().state.value.imageCaptchaId
            compose.onNodeWithContentDescription("图片验证码").performClick()
            compose.waitUntil(10_000) { scenario.viewModel().state.value.imageCaptchaId.let { it.isNotEmpty() && it != first } }
            // Chooses whichever of "2222" and "3333" differs from the real code, so the server
            // must refuse it.
            field("图片验证码").performTextInput(if (scenario.authCaptcha() == "2222") "3333" else "2222")
            click("获取验证码")
            notice("图形验证码错误")
            field("图片验证码").performTextInput(scenario.authCaptcha())
            click("获取验证码")
            notice("验证码已发送")
            // Right after a send, the button shows the 60-second countdown and is disabled.
            compose.onNodeWithText("60s").assertIsNotEnabled()
            val code = standIn.smsCode("13800000011", "login")
            // The same trick with "000000" and "111111" guarantees a wrong SMS code.
            field("短信验证码").performTextInput(if (code == "000000") "111111" else "000000")
            click("登录")
            notice("短信验证码错误")
            // performTextInput appends, so the wrong code is cleared before the real one is typed.
            field("短信验证码").performTextClearance()
            field("短信验证码").performTextInput(code)
            click("登录")
            compose.waitForText("任务广场")
            assertNotNull(standIn.preferences().getString("access_token", null))
        }
    }

    @Test
    fun registerWithTheWholeProfileAndAvatarLandsSignedIn() {
        standIn.register("13800000020", nickname = "邀请人")
        // The inviter is the only user at this point, so single() finds it; its inviteCode is
        // typed into the form below.
        val inviter = synchronized(store) { store.users.values.single() }
        standIn.launch().use { scenario ->
            click("注册")
            field("手机号").performTextInput("13800000021")
            field("图片验证码").performTextInput(scenario.authCaptcha())
            click("获取验证码")
            notice("验证码已发送")
            field("短信验证码").performTextInput(standIn.smsCode("13800000021", "register"))
            field("密码").performTextInput("newpass88")
            field("确认密码").performTextInput("newpass88")
            // The picker cannot return a result under Robolectric, so after checking that it was
            // asked for, the test sends RegisterAvatarChanged directly with the picked image.
            assertPickerOpens(scenario) { drag(); compose.onNodeWithContentDescription("选择头像").performScrollTo().performClick() }
            scenario.viewModel().onAction(MainAction.RegisterAvatarChanged(pickedImage()))
            field("昵称").performTextInput("小周")
            field("邀请码（选填）").performTextInput(inviter.inviteCode)
            click("♀ 女")
            field("生日").performTextInput("1998-06-18")
            field("省份").performTextInput("浙江省")
            field("城市").performTextInput("杭州市")
            field("区县").performTextInput("西湖区")
            field("个人简介").performTextInput("喜欢跑腿")
            click("注册", 1)
            compose.waitForText("任务广场")
            // Registration lands before the avatar upload finishes, so the test waits until some
            // user in the store has an avatar image.
            compose.waitUntil(30_000) { synchronized(store) { store.users.values.any { it.avatarImageId != null } } }
        }
        val user = synchronized(store) { store.users.values.single { it.mobile == "13800000021" } }
        // Clicking "♀ 女" must store gender 2, and the three region fields are joined here only for
        // comparison.
        assertEquals(listOf("小周", 2, "1998-06-18", "浙江省 杭州市 西湖区", "喜欢跑腿", inviter.id),
            listOf(user.nickname, user.gender, user.birthday, "${user.province} ${user.city} ${user.district}", user.bio, user.invitedBy))
        // The uploaded image must end up bound to the new user rather than left unattached.
        assertEquals("bound", synchronized(store) { store.uploads.getValue(user.avatarImageId!!).status })
        assertNotNull(standIn.login("13800000021", "newpass88"))
    }

    @Test
    fun refusedStoredSessionAsksToSignInAgain() {
        val session = signedIn("13800000030")
        // Clearing the server's sessions before launch makes the stored token refused on its first
        // use.
        synchronized(store) { store.sessions.clear() }
        standIn.launch().use {
            compose.waitForText("登录已失效")
            click("确定")
            compose.waitForText("登录后开始接单与发布任务")
            assertNull(standIn.preferences().getString("access_token", null))
            field("手机号").performTextInput("13800000030")
            field("密码").performTextInput("abc12345")
            click("登录")
            compose.waitForText("任务广场")
        }
        // Signing in again must have replaced the refused token with a new one.
        assertTrue(session.accessToken != standIn.preferences().getString("access_token", null))
    }

    /**
     * Sign-out must confirm, drop the server session, empty every preference, and leave no screen
     * behind. A back press afterwards finishes the activity.
     */
    @Test
    fun signOutConfirmsClearsTheSessionAndTheStack() {
        val session = signedIn("13800000040")
        standIn.launch().use { scenario ->
            openProfile()
            click("退出登录")
            compose.waitForText("确定要退出当前账号吗？")
            click("退出")
            compose.waitForText("登录后开始接单与发布任务")
            compose.waitUntil(10_000) { synchronized(store) { session.accessToken !in store.sessions } }
            assertTrue(standIn.preferences().all.isEmpty())
            var finishing = false
            scenario.onActivity {
                it.onBackPressedDispatcher.onBackPressed()
                finishing = it.isFinishing
            }
            assertTrue(finishing)
        }
    }

    @Test
    fun profileTabShowsTheAccountAndItsMenuOpensEachRoute() {
        val me = signedIn("13800000050", nickname = "阿明")
        standIn.register("13800000051", nickname = "阿芳")
        // A second user follows this account through the repository, so the profile shows 1 and
        // the fans page lists that user.
        runBlocking { standIn.repository.request { followUser(standIn.login("13800000051").authorization, me.user.id) } }
        standIn.launch().use { scenario ->
            click("我的")
            compose.waitForText("已邀请 0 人")
            compose.onNodeWithText("阿明").assertIsDisplayed()
            compose.onNodeWithText("1").assertIsDisplayed()
            val routes = listOf(
                "编辑资料" to "更换头像",
                "修改密码" to "选择验证方式",
                "我的钱包" to "账户余额",
                "我的收藏" to "还没有收藏的任务",
                "粉丝" to "阿芳",
                "意见反馈" to "提交建议",
                "关于" to "当前版本",
            )
            // Each menu entry must open a page showing its expected text, and back must return to
            // the profile menu before the next entry is tried.
            for ((entry, shown) in routes) {
                click(entry)
                compose.waitForText(shown)
                back(scenario)
                compose.waitForText("退出登录")
            }
        }
    }

    @Test
    fun editProfileSavesEveryFieldAndTheAvatar() {
        signedIn("13800000060", nickname = "旧名字")
        standIn.launch().use { scenario ->
            click("我的")
            compose.waitForText("邀请码")
            click("编辑资料")
            field("昵称").performTextClearance()
            field("昵称").performTextInput("新名字")
            click("♂ 男")
            field("生日").performTextInput("1990-01-02")
            field("省份").performTextInput("广东省")
            field("城市").performTextInput("深圳市")
            field("区县").performTextInput("南山区")
            field("个人简介").performTextInput("专业跑腿")
            assertPickerOpens(scenario) { click("更换头像") }
            scenario.viewModel().onAction(MainAction.UploadAvatar(pickedImage()))
            // Saving before the upload has produced an image id would save without the avatar, so
            // the test waits for the id first.
            compose.waitUntil(30_000) { scenario.viewModel().state.value.editProfileAvatarImageId != null }
            click("保存")
            notice("资料已保存")
            compose.onNodeWithText("新名字").assertIsDisplayed()
            compose.onNodeWithText("广东省 深圳市 南山区").assertIsDisplayed()
            compose.onNodeWithText("专业跑腿").assertIsDisplayed()
        }
        val user = synchronized(store) { store.users.values.single() }
        // Clicking "♂ 男" must store gender 1, and the birthday must be stored as typed.
        assertEquals(listOf(1, "1990-01-02"), listOf(user.gender, user.birthday))
        assertNotNull(user.avatarUrl)
    }

    @Test
    fun changePasswordByOldPasswordThenSignInWithTheNewOne() {
        signedIn("13800000070")
        standIn.launch().use {
            click("我的")
            click("修改密码")
            // abc12345 is the password accounts get from standIn.register here, as the other tests
            // sign in with it.
            field("旧密码").performTextInput("abc12345")
            field("新密码").performTextInput("xyz98765")
            field("确认新密码").performTextInput("xyz98765")
            click("确认修改")
            notice("请使用新密码重新登录")
            // A successful change empties every preference, so the app returns to the sign-in
            // form.
            assertTrue(standIn.preferences().all.isEmpty())
            field("密码").performTextInput("xyz98765")
            click("登录")
            compose.waitForText("任务广场")
        }
    }

    /**
     * The SMS route uses its own captcha id, changeImageCaptchaId, and the masked mobile number
     * must appear before the captcha is read.
     */
    @Test
    fun changePasswordBySmsCodeWithCaptcha() {
        signedIn("13800000080")
        standIn.launch().use { scenario ->
            click("我的")
            compose.waitForText("邀请码")
            click("修改密码")
            click("手机验证码")
            compose.waitForText("138****0080")
            field("图片验证码").performTextInput(scenario.captchaCode { it.state.value.changeImageCaptchaId })
            click("获取验证码")
            notice("验证码已发送")
            field("手机验证码").performTextInput(standIn.smsCode("13800000080", "reset_password"))
            field("新密码").performTextInput("reset2024")
            field("确认新密码").performTextInput("reset2024")
            click("确认修改")
            notice("请使用新密码重新登录")
            compose.onNodeWithText("登录后开始接单与发布任务").assertIsDisplayed()
        }
        assertNotNull(standIn.login("13800000080", "reset2024"))
    }

    /**
     * "太慢" has 2 characters and keeps the button disabled; the appended text makes 10 characters,
     * which enables it. The store must then hold exactly one feedback entry with the combined
     * text.
     */
    @Test
    fun feedbackNeedsFiveCharactersAndIsSent() {
        signedIn("13800000090")
        standIn.launch().use {
            openProfile()
            click("意见反馈")
            compose.onNode(hasSetTextAction()).performTextInput("太慢")
            compose.onNodeWithText("提交建议").assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextInput("了，希望加快加载")
            compose.onNodeWithText("提交建议").assertIsEnabled().performClick()
            notice("感谢你的反馈")
        }
        assertEquals("太慢了，希望加快加载", synchronized(store) { store.feedback.values.single().content })
    }

    /**
     * The contact lines come from the server. After closing, the test waits until no node contains
     * the email label.
     */
    @Test
    fun supportContactsDialogListsTheServersContactsAndCloses() {
        signedIn("13800000100")
        standIn.launch().use {
            openProfile()
            click("联系客服")
            compose.waitForText("客服邮箱：support@example.invalid")
            compose.onNodeWithText("客服电话：400-000-0000（工作日 9:00-18:00）").assertIsDisplayed()
            click("关闭")
            compose.waitUntil(10_000) { compose.onAllNodesWithText("客服邮箱", substring = true).fetchSemanticsNodes().isEmpty() }
        }
    }

    /**
     * Both forms must show the policy and confirmation errors without sending a request. No user
     * exists for the register attempt, and the signed-in session and old password still work after
     * the refused change.
     */
    @Test
    fun passwordPolicyAndConfirmationAreCheckedBeforeAnyRequest() {
        standIn.launch().use { scenario ->
            click("注册")
            field("手机号").performTextInput("13800000111")
            field("图片验证码").performTextInput(scenario.authCaptcha())
            click("获取验证码")
            notice("验证码已发送")
            field("短信验证码").performTextInput(standIn.smsCode("13800000111", "register"))
            // Digits only with a mismatching confirmation, so both errors must show at once.
            field("密码").performTextInput("12345678")
            field("确认密码").performTextInput("12345679")
            click("注册", 1)
            compose.onNodeWithText("密码必须同时包含字母和数字").assertExists()
            compose.onNodeWithText("两次输入的密码不一致").assertExists()
        }
        assertNull(synchronized(store) { store.users.values.firstOrNull { it.mobile == "13800000111" } })
        val session = signedIn("13800000110")
        standIn.launch().use {
            click("我的")
            click("修改密码")
            field("旧密码").performTextInput("abc12345")
            // "short1" has 6 characters, below the 8-16 range, and differs from its confirmation.
            field("新密码").performTextInput("short1")
            field("确认新密码").performTextInput("short2")
            click("确认修改")
            compose.onNodeWithText("密码长度必须为 8-16 位").assertExists()
            compose.onNodeWithText("两次输入的密码不一致").assertExists()
            field("新密码").performTextClearance()
            // 11 letters pass the length check but fail the letters-and-digits rule.
            field("新密码").performTextInput("onlyletters")
            click("确认修改")
            compose.onNodeWithText("密码必须同时包含字母和数字").assertExists()
        }
        assertTrue(synchronized(store) { session.accessToken in store.sessions })
        assertNotNull(standIn.login("13800000110"))
    }

    /**
     * The session is cleared while the app is in use, and switching tabs triggers the request that
     * gets refused, which opens the sign-in dialog.
     */
    @Test
    fun sessionRefusedWhileInUseOpensTheSignInDialog() {
        signedIn("13800000120", nickname = "阿亮")
        standIn.launch().use {
            click("我的")
            compose.waitForText("邀请码")
            synchronized(store) { store.sessions.clear() }
            click("任务广场")
            click("我的")
            compose.waitForText("登录已失效")
            click("确定")
            compose.waitForText("登录后开始接单与发布任务")
            assertTrue(standIn.preferences().all.isEmpty())
        }
    }

    @Test
    fun resendCountdownFollowsTheServersIntervalAndReenablesTheButton() {
        standIn.register("13800000130")
        // A 3-second interval keeps the countdown short enough to step through.
        synchronized(store) { store.settings.smsResendInterval = Duration.ofSeconds(3) }
        standIn.launch().use { scenario ->
            click("验证码登录")
            field("手机号").performTextInput("13800000130")
            field("图片验证码").performTextInput(scenario.authCaptcha())
            click("获取验证码")
            notice("验证码已发送")
            compose.onNodeWithText("3s").assertIsNotEnabled()
            // Idling the main looper advances the app's countdown: 3s becomes 2s after 1 second,
            // and the button re-enables 2 seconds later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.onNodeWithText("2s").assertIsNotEnabled()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            compose.onNodeWithText("获取验证码").assertIsEnabled()
            // Moves the store's clock 3 seconds forward, so server-side time also passes the
            // interval that idling advanced only on the app's looper; the second send must then
            // start a fresh 3-second countdown.
            synchronized(store) { store.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofSeconds(3)) }
            field("图片验证码").performTextInput(scenario.authCaptcha())
            click("获取验证码")
            notice("验证码已发送")
            compose.onNodeWithText("3s").assertIsNotEnabled()
        }
    }
}
