/*
 * Builds the body of the wallet-balance payment card. A radio button is bound to the shared
 * selectedPaymentMethod state, followed by rows for the quote's amounts, the available wallet
 * balance and a fee footnote. The class is itself a composable taking a ColumnScope, so it can be
 * passed wherever such a content lambda is expected. Other payment-method handlers overwrite the
 * same MutableState with their own keys.
 */
package com.solrelix.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solrelix.app.data.model.CreateTaskQuoteData
import com.solrelix.app.ui.components.LabelValueRow
import com.solrelix.app.ui.components.money
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.border
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist

/**
 * quote may be null, for example before a quote is available, while walletAmount is always shown.
 */
internal class PaymentCardContent(
    private val quote: CreateTaskQuoteData?,
    private val walletAmount: Double,
    private val selectedPaymentMethod: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
                        Column(
                            modifier = Modifier
                                .border(1.dp, border.copy(alpha = 0.75f), Radius.lgShape)
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // This is checked only while the shared state holds exactly
                                // "wallet_balance". Tapping it writes that key, which clears any
                                // other option that reads the same state.
                                RadioButton(
                                    selected = selectedPaymentMethod.value == "wallet_balance",
                                    onClick = { selectedPaymentMethod.value = "wallet_balance" },
                                )
                                Text("钱包余额支付", color = ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            }
                            // Each quote-derived row shows "--" when quote is null, and otherwise
                            // shows the amount prefixed with ¥ and formatted by money().
                            LabelValueRow("应付金额", quote?.let { "¥${it.totalAmount.money()}" } ?: "--")
                            LabelValueRow("任务本金", quote?.let { "¥${it.taskAmount.money()}" } ?: "--")
                            LabelValueRow("发布平台费", quote?.let { "¥${it.platformFeeAmount.money()}" } ?: "--")
                            // There is no null fallback here because walletAmount is a non-null
                            // Double.
                            LabelValueRow("可用余额", "¥${walletAmount.money()}")
                            Text(
                                "平台费仅在子任务成交后，从接单用户奖励中扣除。",
                                color = mist,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
    }
}
