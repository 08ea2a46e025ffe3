/*
 * Renders the wallet bill history screen from a MainUiState snapshot: a top bar with back and
 * refresh, and a body that shows one of four views, which are a loader, an error with retry, an
 * empty message or a scrolling list of transaction cards. The screen holds no state of its own.
 * Refresh and back go up through callbacks, and the caller is expected to update the loading flag,
 * the error and the transaction list. Private helpers turn each record's type code, amounts and
 * timestamp into the display text used on every card.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrelix.app.data.model.WalletTransactionData
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BountyTextButton
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.LoadingFeedback
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Sizes
import com.solrelix.app.ui.theme.dividerLine
import com.solrelix.app.ui.theme.danger
import com.solrelix.app.ui.theme.success
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textTertiary
import java.util.Locale
import kotlin.math.abs

/**
 * These aliases map theme colours to this screen's roles, so changing one here recolours only the
 * bills screen.
 */
private val BillPageBackground = surfaceMuted
private val BillCardBorder = dividerLine
private val BillText = textPrimary
private val BillMuted = textTertiary
private val BillGreen = success
private val BillRose = danger

@Composable
fun WalletBillsScreen(
    state: MainUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    Scaffold(
        containerColor = BillPageBackground,
        topBar = {
            WalletBillsTopBar(
                isRefreshing = state.isLoadingWalletTransactions,
                onRefresh = onRefresh,
                onBack = onBack
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The first matching branch wins. The loader and the error only take over while the
            // list is empty. A refresh, or a failed refresh, with data already loaded keeps the
            // list on screen, and the top-bar spinner is then the only progress sign. When loading
            // and an error are both set with an empty list, the loader is shown.
            when {
                state.isLoadingWalletTransactions && state.walletTransactions.isEmpty() -> {
                    LoadingFeedback(modifier = Modifier.align(Alignment.Center), label = "正在加载账单…")
                }

                state.walletTransactionsError != null && state.walletTransactions.isEmpty() -> {
                    Column(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The retry button below reuses onRefresh, so it and the top-bar action
                        // start the same reload.
                        Text(
                            text = state.walletTransactionsError,
                            color = BillRose,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        BountyTextButton(onClick = onRefresh) {
                            Text("重试")
                        }
                    }
                }

                // This branch is reached only when the list is empty, nothing is loading and the
                // error is null.
                state.walletTransactions.isEmpty() -> {
                    Text(
                        text = "暂无账单记录",
                        modifier = Modifier.align(Alignment.Center),
                        color = BillMuted,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // No key is given, so rows are tracked by their position in the list.
                        items(state.walletTransactions) { transaction ->
                            WalletBillCard(transaction)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun WalletBillsTopBar(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    // The refresh action is disabled while isRefreshing is true, so taps during a load do not fire
    // onRefresh again.
    BountyTopBar(
        title = "账单明细",
        onBack = onBack,
        actions = {
            IconButton(
                onClick = onRefresh,
                enabled = !isRefreshing,
                modifier = Modifier.size(Sizes.iconButton)
            ) {
                // Spinner while a refresh is running, refresh icon otherwise
                if (isRefreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = BillMuted
                    )
                } else {
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = "刷新",
                        tint = BillText
                    )
                }
            }
        }
    )
}

@Composable
private fun WalletBillCard(transaction: WalletTransactionData) {
    // Zero counts as income. An amount of 0.0 is drawn in green as "+¥0.00".
    val isIncome = transaction.changeAmount >= 0
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, Radius.smShape)
            .border(1.dp, BillCardBorder, Radius.smShape)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = transaction.transactionType.billTypeLabel(),
                color = BillText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
            // The remark line appears only when the remark is non-null and not blank, so a
            // whitespace-only remark adds no row. A long remark is cut to two lines with an
            // ellipsis.
            transaction.remark?.takeIf { it.isNotBlank() }?.let { remark ->
                Text(
                    text = remark,
                    color = BillMuted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                text = transaction.createdAt.billTime(),
                color = BillMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Income is green. Outgoing amounts use the normal text colour, and the rose colour is
            // used only for the load error.
            Text(
                text = transaction.changeAmount.signedBillMoney(),
                color = if (isIncome) BillGreen else BillText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
            // The balance after this transaction uses the unsigned money format, so a negative
            // balance shows its own minus sign, e.g. "¥-3.00".
            Text(
                text = "余额 ${transaction.balanceAfter.billMoney()}",
                color = BillMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Matching is exact and case-sensitive. Any other code, including a differently cased one, falls
 * back to "其他账单".
 */
private fun String.billTypeLabel(): String = when (this) {
    "recharge" -> "支付宝充值"
    "task_reward" -> "任务奖励"
    "withdraw" -> "提现"
    "publisher_payment" -> "发布任务支付"
    "refund" -> "任务退款"
    "admin_adjustment" -> "余额调整"
    else -> "其他账单"
}

/**
 * The sign is chosen first and the absolute value is formatted after, so the minus sign comes
 * before the currency symbol: -12.5 gives "-" + "¥12.50" = "-¥12.50". -0.0 passes the >= 0 test
 * and gives "+¥0.00". A tiny negative such as -0.001 gives "-¥0.00" because rounding happens after
 * the sign is chosen.
 */
private fun Double.signedBillMoney(): String {
    val sign = if (this >= 0) "+" else "-"
    return sign + abs(this).billMoney()
}

/**
 * Locale.US keeps the decimal separator a dot whatever the device locale. %.2f rounds to two
 * places, e.g. 3.14159 becomes "¥3.14".
 */
private fun Double.billMoney(): String = "¥${"%.2f".format(Locale.US, this)}"

/**
 * Every 'T' is replaced, not only the date-time separator, and then the first 16 characters are
 * kept. A "yyyy-MM-ddTHH:mm:ss" value becomes "yyyy-MM-dd HH:mm". Shorter strings are kept whole,
 * and a blank result shows "—".
 */
private fun String.billTime(): String = replace('T', ' ').take(16).ifBlank { "—" }
