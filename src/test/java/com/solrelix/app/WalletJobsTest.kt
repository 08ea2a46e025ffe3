/*
 * Drives the wallet screens from the profile tab against the StandInRule server, checking amounts,
 * withdrawal limits, the recharge checkout and the bill list. Server state is seeded through the
 * app's repository. fund creates a recharge and then sets the stored order to paid under the
 * store's lock, and withdrawBySeed files a withdrawal by the same route. The UI helpers wait for
 * each load before acting. assertRow pairs a value with its label by vertical position, because
 * the same amount can appear in several places.
 */
package com.solrelix.app

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solrelix.app.data.model.LoginData
import com.solrelix.app.data.model.RechargeRequest
import com.solrelix.app.data.model.WithdrawRequest
import com.solrelix.app.testing.StandInRule
import com.solrelix.app.testing.authorization
import com.solrelix.app.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Clock
import java.time.Duration

/**
 * The wallet from the profile tab against the stand-in: the amounts and their refresh, withdrawals
 * checked against the rule by the app and by the server, and the bills with their empty, error and
 * retry states.
 */
@RunWith(AndroidJUnit4::class)
class WalletJobsTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /** Registers [mobile] and stores its session, so the app starts signed in. */
    private fun signedIn(mobile: String): LoginData {
        standIn.register(mobile)
        // Returns the login, so the seed helpers can call the server as the same user.
        return standIn.login(mobile).also(standIn::storeSession)
    }

    /** Credits [amount] as a recharge the payment provider has marked paid (test code only). */
    private fun fund(session: LoginData, amount: Double) {
        // runBlocking because the repository call suspends; the returned order id is the key into
        // rechargeOrders.
        val order = runBlocking { standIn.repository.request { createRecharge(session.authorization, RechargeRequest(amount)) } }
        // getValue throws if the order is missing. Setting the status to paid here makes the
        // amount count toward the balance the wallet shows.
        synchronized(standIn.server.store) { standIn.server.store.rechargeOrders.getValue(order.rechargeOrderId).status = "paid" }
    }

    private fun withdrawBySeed(session: LoginData, amount: Double) = runBlocking {
        // In the first test this withdrawal of 30 out of 100 shows as frozen and leaves 70
        // withdrawable.
        standIn.repository.request { createWithdrawOrder(session.authorization, WithdrawRequest(amount, "alipay", "a@b.c", "张三")) }
    }

    private fun openWallet() {
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("我的钱包")
        compose.onNodeWithText("我的钱包").performClick()
        compose.waitForText("账户余额")
    }

    /** Fills the withdraw form and submits it, once the last message has gone from the screen. */
    private fun withdraw(amount: String) {
        // Moves the compose main clock 5000 ms ahead; the previous message must be gone within
        // that time.
        compose.mainClock.advanceTimeBy(5_000)
        // Text replacement instead of input, so a second call overwrites the earlier amount rather
        // than appending to it.
        compose.onNodeWithText("提现金额（元）").performScrollTo().performTextReplacement(amount)
        compose.onNodeWithText("支付宝账号").performScrollTo().performTextReplacement("pay@example.com")
        compose.onNodeWithText("收款人姓名").performScrollTo().performTextReplacement("张三")
        compose.onNodeWithText("申请提现").performScrollTo().performClick()
    }

    /** Asserts that [value] shows on the same line as [label] (an amount row of the wallet). */
    private fun assertRow(label: String, value: String) {
        compose.waitForIdle()
        // Rows match when their tops differ by less than 1 px. For example, a label at 320.0 and a
        // value at 320.4 pass, while the same value at 500.0 does not.
        val top = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.top
        val tops = compose.onAllNodesWithText(value).fetchSemanticsNodes().map { it.boundsInRoot.top }
        assertTrue("$label: $value not in $tops (row at $top)", tops.any { kotlin.math.abs(it - top) < 1f })
    }

    /** Taps the top bar's refresh once the last load has finished (a spinner stands in its place). */
    private fun refresh() {
        // The refresh icon is missing while a load runs, so waiting for it avoids a tap during a
        // load.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("刷新").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("刷新").performClick()
    }

    /**
     * Read under the store's lock, like every other access to server state here.
     */
    private fun withdrawOrderCount() = synchronized(standIn.server.store) { standIn.server.store.withdrawOrders.size }

    @Test
    fun walletShowsTheServersAmountsAndRefreshes() {
        // 100 paid in and 30 withdrawing: total 100, withdrawable 70, frozen 30; after 50 more and
        // a refresh, 150 and 120.
        val session = signedIn("13800000101")
        fund(session, 100.0)
        withdrawBySeed(session, 30.0)
        standIn.launch().use {
            openWallet()
            compose.waitForText("¥100.00")
            assertRow("可提现", "¥70.00")
            assertRow("冻结中", "¥30.00")
            assertRow("累计收入", "¥0.00")
            assertRow("累计提现", "¥0.00")
            fund(session, 50.0)
            refresh()
            compose.waitForText("¥150.00")
            assertRow("可提现", "¥120.00")
        }
    }

    @Test
    fun rechargeOpensTheCheckoutAndAnUnpaidOrderLeavesTheBalance() {
        signedIn("13800000105")
        standIn.launch().use { scenario ->
            openWallet()
            compose.onNodeWithText("充值金额（元）").performScrollTo().performTextInput("50")
            compose.onNodeWithText("支付宝充值").performScrollTo().performClick()
            var browser: Intent? = null
            compose.waitUntil(10_000) { scenario.onActivity { browser = shadowOf(it).nextStartedActivity }; browser != null }
            val order = synchronized(standIn.server.store) { standIn.server.store.rechargeOrders.values.single() }
            assertEquals(Intent.ACTION_VIEW, browser!!.action)
            assertEquals(order.checkoutUrl, browser!!.dataString)
            // Back from the browser unpaid; once the payment window has passed the order is closed.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            synchronized(standIn.server.store) {
                // Moves the store's clock 31 minutes ahead, so on the next resume the unpaid order
                // is past its payment window.
                standIn.server.store.clock = Clock.offset(standIn.server.store.clock, Duration.ofMinutes(31))
            }
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("充值未完成，订单已关闭")
            refresh()
            compose.waitForIdle()
            assertRow("可提现", "¥0.00")
        }
    }

    @Test
    fun withdrawIsListedAndTheServersRefusalShown() {
        val session = signedIn("13800000102")
        fund(session, 100.0)
        synchronized(standIn.server.store) {
            // One withdrawal a day and no free ones, so the 1.00 fee applies and a second request
            // the same day is refused.
            standIn.server.settings.withdrawRule = standIn.server.settings.withdrawRule.copy(dailyLimitCount = 1, monthlyFreeCount = 0)
        }
        standIn.launch().use {
            openWallet()
            compose.waitForText("单笔 ¥1.00 - ¥5000.00，每日最多 1 次，每月免费 0 次，超出免费次数每笔手续费 ¥1.00。")
            withdraw("20")
            // 20 minus the 1.00 fee gives the 19.00 received.
            compose.waitForText("提现申请已提交，手续费 ¥1.00，实际到账 ¥19.00")
            compose.waitForText("待审核")
            compose.onNodeWithText("手续费 ¥1.00 · 实际到账 ¥19.00").performScrollTo().assertIsDisplayed()
            // 100 − 20 leaves 80 withdrawable.
            assertRow("可提现", "¥80.00")
            withdraw("10")
            compose.waitForText("今日提现次数已达上限（1 次）")
        }
        // Only the first withdrawal reached the store; the server refused the second.
        assertEquals(1, withdrawOrderCount())
    }

    @Test
    fun amountsOutsideTheRuleOrAboveTheBalanceAreRefusedBeforeSending() {
        val session = signedIn("13800000103")
        fund(session, 30.0)
        synchronized(standIn.server.store) {
            // Limits of 10 to 50 with 30 funded: 5 is below the limit, 60 is above it, and 40 is
            // in range but above the balance.
            standIn.server.settings.withdrawRule = standIn.server.settings.withdrawRule.copy(minAmount = 10.0, maxAmount = 50.0)
        }
        standIn.launch().use {
            openWallet()
            compose.waitForText("单笔 ¥10.00 - ¥50.00")
            withdraw("5")
            compose.waitForText("单笔提现金额不能低于 ¥10.00")
            withdraw("60")
            compose.waitForText("单笔提现金额不能超过 ¥50.00")
            withdraw("40")
            compose.waitForText("可提现余额不足，当前可提现 ¥30.00")
        }
        // None of the three requests reached the server.
        assertEquals(0, withdrawOrderCount())
    }

    @Test
    fun billsShowEmptyThenErrorWithRetryThenTheTransactions() {
        val session = signedIn("13800000104")
        standIn.launch().use {
            openWallet()
            compose.onNodeWithText("查看每一笔收入与支出").performClick()
            compose.waitForText("暂无账单记录")
            val port = standIn.server.baseUrl.substringAfterLast(':').trimEnd('/').toInt()
            // With the server stopped, the refresh fails and the error text appears.
            standIn.server.stop()
            refresh()
            compose.waitForText("暂时无法加载内容，请稍后重试。")
            standIn.server.start(port)
            // Seeded after the restart, so the retry lists one recharge and one withdrawal, with
            // balances of 100 and then 80.
            fund(session, 100.0)
            withdrawBySeed(session, 20.0)
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("支付宝充值")
            listOf("钱包充值", "+¥100.00", "余额 ¥100.00", "提现", "提现申请", "-¥20.00", "余额 ¥80.00").forEach {
                compose.onNodeWithText(it).assertIsDisplayed()
            }
        }
    }
}
