/*
 * Renders the wallet page from one MainUiState snapshot: a top bar whose refresh action spins
 * while wallet or finance data loads, then a scrolling column with the balance, a link to the
 * bills, the recharge form, the withdraw form and the withdraw history. Data comes in only through
 * state, and user actions leave only through the callbacks. The only state held here is the text
 * typed into the forms, kept with rememberSaveable. Each section chooses what to show from the
 * loading flags, error strings and loaded data, giving loaded data precedence where the section
 * checks it first. Amount text is parsed on every recomposition, and a submit button stays
 * disabled until that parse gives a positive number.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.WithdrawOrderData
import com.solrelix.app.data.model.WithdrawRuleData
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyTextButton
import com.solrelix.app.ui.components.BountyTextField
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.LabelValueRow
import com.solrelix.app.ui.components.LoadingFeedback
import com.solrelix.app.ui.components.SectionCard
import com.solrelix.app.ui.components.money
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Sizes
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.danger
import com.solrelix.app.ui.theme.dividerLine
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textSecondary
import com.solrelix.app.ui.theme.textTertiary

/**
 * 我的钱包页。
 *
 * 显示余额、可提现、冻结、累计收入与累计提现，充值与提现表单（对照当前提现规则），以及提现
 * 记录；账单明细经 [onOpenBills] 打开。金额输入在页面内保存，提交时解析为 Double 交给回调，
 * 规则校验由处理这些回调的一方完成。
 */
@Composable
fun WalletScreen(
    state: MainUiState,
    onRefresh: () -> Unit,
    onOpenBills: () -> Unit,
    onRecharge: (Double) -> Unit,
    onWithdraw: (Double, String, String) -> Unit,
    onBack: () -> Unit,
) {
    // Either load counts as a refresh in progress. For example, with the wallet loaded but finance
    // still loading, the button stays disabled and shows the spinner until both flags are false.
    val isRefreshing = state.isLoadingWallet || state.isLoadingFinance
    Scaffold(
        topBar = {
            BountyTopBar(
                title = "我的钱包",
                onBack = onBack,
                actions = {
                    IconButton(
                        onClick = onRefresh,
                        enabled = !isRefreshing,
                        modifier = Modifier.size(Sizes.iconButton),
                    ) {
                        // The spinner takes the icon's place inside the same fixed-size button, so
                        // the top bar does not shift while a refresh runs.
                        if (isRefreshing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = textTertiary,
                            )
                        } else {
                            Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = textPrimary)
                        }
                    }
                },
            )
        },
        containerColor = surfaceMuted,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(Spacing.screen),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        ) {
            // The balance section gets onRefresh too, so its retry button starts the same refresh
            // as the top-bar action.
            WalletBalanceSection(state = state, onRefresh = onRefresh)
            // The clickable modifier goes on the whole card, so any tap on the card calls
            // onOpenBills. The trailing arrow has no content description of its own.
            SectionCard(
                title = "账单明细",
                modifier = Modifier.clickable(onClick = onOpenBills),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "查看每一笔收入与支出",
                        modifier = Modifier.weight(1f),
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Icon(
                        Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                        contentDescription = null,
                        tint = textTertiary,
                    )
                }
            }
            // Recharge reads only its submitting flag. The withdraw sections take the whole state
            // because they read the rule, the wallet and the orders.
            RechargeSection(isSubmitting = state.isSubmittingRecharge, onRecharge = onRecharge)
            WithdrawSection(state = state, onWithdraw = onWithdraw)
            WithdrawOrdersSection(state = state)
        }
    }
}

/**
 * The five wallet amounts. While nothing is loaded the spinner or the load error stands in their
 * place; an error with retry shows only when no wallet has been loaded yet.
 */
@Composable
private fun WalletBalanceSection(
    state: MainUiState,
    onRefresh: () -> Unit,
) {
    // Copied to a local so the non-null test in the when gives a smart cast. Because that branch
    // comes first, a loaded wallet stays on screen during a reload and even after a later
    // walletError.
    val wallet = state.wallet
    SectionCard(title = "账户余额") {
        when {
            wallet != null -> Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                Text(
                    text = "¥${wallet.balanceAmount.money()}",
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium,
                )
                LabelValueRow("可提现", "¥${wallet.withdrawableAmount.money()}")
                LabelValueRow("冻结中", "¥${wallet.frozenAmount.money()}")
                LabelValueRow("累计收入", "¥${wallet.totalIncomeAmount.money()}")
                LabelValueRow("累计提现", "¥${wallet.totalWithdrawAmount.money()}")
            }

            // Reached only when no wallet is loaded yet, so the spinner appears just for the first
            // load.
            state.isLoadingWallet -> LoadingFeedback(modifier = Modifier.fillMaxWidth(), label = "正在加载钱包…")

            else -> Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                // With no wallet and no load running, an error shows in the danger colour,
                // otherwise a neutral placeholder. The retry button is offered in both cases.
                Text(
                    text = state.walletError ?: "暂无钱包信息",
                    color = if (state.walletError != null) danger else textTertiary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                BountyTextButton(onClick = onRefresh) {
                    Text("重试")
                }
            }
        }
    }
}

/**
 * Recharge amount input; a positive amount is handed to [onRecharge], which opens the checkout.
 */
@Composable
private fun RechargeSection(
    isSubmitting: Boolean,
    onRecharge: (Double) -> Unit,
) {
    // The raw text is saved rather than a number, so partial input survives recreation. The amount
    // is re-derived each recomposition: " 12.5 " trims and parses to 12.5, while "" or "abc" gives
    // null.
    var amountText by rememberSaveable { mutableStateOf("") }
    val amount = amountText.trim().toDoubleOrNull()
    SectionCard(title = "充值") {
        BountyTextField(
            value = amountText,
            onValueChange = { amountText = it },
            modifier = Modifier.fillMaxWidth(),
            label = "充值金额（元）",
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        // Enabled only for a parsed amount above zero while no recharge is submitting, so 0 or -5
        // leave it disabled. The null check in onClick is still needed for the compiler, because
        // amount is a nullable val.
        BountyButton(
            onClick = { if (amount != null) onRecharge(amount) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSubmitting && amount != null && amount > 0,
        ) {
            // The label follows the same submitting flag that disables the button, so the text
            // changes while a recharge is in flight.
            Text(if (isSubmitting) "充值处理中" else "支付宝充值")
        }
    }
}

/**
 * Withdraw form: amount, payee account and payee name, under the text of the current rule.
 */
@Composable
private fun WithdrawSection(
    state: MainUiState,
    onWithdraw: (Double, String, String) -> Unit,
) {
    // Three independent saveable fields. Nothing in this function clears them after onWithdraw is
    // called, so the typed values stay in the form.
    var amountText by rememberSaveable { mutableStateOf("") }
    var payeeAccount by rememberSaveable { mutableStateOf("") }
    var payeeName by rememberSaveable { mutableStateOf("") }
    val amount = amountText.trim().toDoubleOrNull()
    SectionCard(title = "提现") {
        // The rule line appears only once a rule is in state. The form below is usable either way,
        // and it never reads the rule's limits.
        state.withdrawRule?.let { rule ->
            Text(
                text = rule.ruleText(),
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The supporting line shows the withdrawable amount only when a wallet is loaded; with
        // null it is omitted. The field itself accepts any text.
        BountyTextField(
            value = amountText,
            onValueChange = { amountText = it },
            modifier = Modifier.fillMaxWidth(),
            label = "提现金额（元）",
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            supportingText = state.wallet?.let { "可提现 ¥${it.withdrawableAmount.money()}" },
        )
        BountyTextField(
            value = payeeAccount,
            onValueChange = { payeeAccount = it },
            modifier = Modifier.fillMaxWidth(),
            label = "支付宝账号",
            singleLine = true,
        )
        BountyTextField(
            value = payeeName,
            onValueChange = { payeeName = it },
            modifier = Modifier.fillMaxWidth(),
            label = "收款人姓名",
            singleLine = true,
        )
        // Account and name are trimmed before being handed over, and the button stays disabled
        // while either is blank. For example, amount "50", account " acc1 " and name "x" calls
        // onWithdraw(50.0, "acc1", "x"), while a name of spaces keeps the button disabled.
        BountyButton(
            onClick = {
                if (amount != null) onWithdraw(amount, payeeAccount.trim(), payeeName.trim())
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isSubmittingWithdraw && amount != null && amount > 0 &&
                    payeeAccount.isNotBlank() && payeeName.isNotBlank(),
        ) {
            Text(if (state.isSubmittingWithdraw) "提交中" else "申请提现")
        }
    }
}

/**
 * The withdraw orders held in state, newest first as the server lists them.
 */
@Composable
private fun WithdrawOrdersSection(state: MainUiState) {
    // Branch order matters. The spinner and the error show only while the list is empty, so a
    // reload or a later financeError leaves already-loaded orders on screen.
    SectionCard(title = "提现记录") {
        when {
            state.isLoadingFinance && state.withdrawOrders.isEmpty() ->
                LoadingFeedback(modifier = Modifier.fillMaxWidth(), label = "正在加载提现记录…")

            state.financeError != null && state.withdrawOrders.isEmpty() -> Text(
                text = state.financeError,
                color = danger,
                style = MaterialTheme.typography.bodyMedium,
            )

            state.withdrawOrders.isEmpty() -> Text(
                text = "暂无提现记录",
                color = textTertiary,
                style = MaterialTheme.typography.bodyMedium,
            )

            else -> Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // Rows are drawn in the list's own order; nothing here sorts or filters them.
                state.withdrawOrders.forEach { order -> WithdrawOrderRow(order) }
            }
        }
    }
}

/**
 * One order card: the amount and a status label, then the fee and the amount actually received, an
 * optional failure reason, the order number, and the request time, followed by the finish time
 * when set. The status turns red whenever failReason is non-blank, whatever the status string
 * says.
 */
@Composable
private fun WithdrawOrderRow(order: WithdrawOrderData) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, Radius.smShape)
            .border(1.dp, dividerLine, Radius.smShape)
            .padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.xxs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "¥${order.amount.money()}",
                modifier = Modifier.weight(1f),
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = order.status.withdrawStatusLabel(),
                color = if (order.failReason.isNullOrBlank()) textSecondary else danger,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(
            text = "手续费 ¥${order.feeAmount.money()} · 实际到账 ¥${order.actualAmount.money()}",
            color = textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // Blank reasons are skipped with the same test the status colour uses, so a red status and
        // the reason line always appear together.
        order.failReason?.takeIf { it.isNotBlank() }?.let { reason ->
            Text(text = "原因：$reason", color = danger, style = MaterialTheme.typography.bodySmall)
        }
        Text(
            text = "单号 ${order.withdrawNo}",
            color = textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
        // A null finishedAt drops the whole " · 完成于 …" part, leaving only the request time. Both
        // times pass through walletTime, which trims them to 16 characters.
        Text(
            text = "申请于 ${order.createdAt.walletTime()}" +
                    (order.finishedAt?.let { " · 完成于 ${it.walletTime()}" } ?: ""),
            color = textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * One line of rule text: the amount range, the daily count, the monthly free count and the fee.
 * Fee modes: "fixed" is an amount per withdrawal, "percent" a percentage of the amount; any
 * other mode shows the bare fee value.
 */
private fun WithdrawRuleData.ruleText(): String {
    // A null maxAmount switches to the minimum-only wording. For example, minAmount 10 with no
    // maximum yields the "单笔最低" form, with the amount formatted by money().
    val range = maxAmount?.let { "单笔 ¥${minAmount.money()} - ¥${it.money()}" } ?: "单笔最低 ¥${minAmount.money()}"
    // Only the fixed mode formats feeValue with money(). The percent and fallback modes
    // interpolate feeValue as its toString gives it, so a value of 0.5 shows as "0.5%".
    val fee = when (feeMode) {
        "fixed" -> "超出免费次数每笔手续费 ¥${feeValue.money()}"
        "percent" -> "超出免费次数按 $feeValue% 收取手续费"
        else -> "手续费 $feeValue"
    }
    // The counts are interpolated as they are, so a dailyLimitCount of 0 reads literally as "每日最多
    // 0 次".
    return "$range，每日最多 $dailyLimitCount 次，每月免费 $monthlyFreeCount 次，$fee。"
}

/**
 * Withdraw order statuses: pending, approved, paid, rejected, failed. An unknown status is shown
 * as sent.
 */
private fun String.withdrawStatusLabel(): String = when (this) {
    "pending" -> "待审核"
    "approved" -> "待打款"
    "paid" -> "已到账"
    "rejected" -> "已驳回"
    "failed" -> "打款失败"
    else -> this
}

/**
 * "yyyy-MM-ddTHH:mm..." becomes "yyyy-MM-dd HH:mm"; shorter input is kept whole.
 */
private fun String.walletTime(): String = replace('T', ' ').take(16).ifBlank { "—" }
