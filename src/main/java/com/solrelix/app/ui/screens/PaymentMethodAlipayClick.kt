/*
 * Click handler that selects Alipay by writing "zpay_alipay" into the shared payment-method state.
 */
package com.solrelix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PaymentMethodAlipayClick(
    private val selectedPaymentMethod: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
                                    selectedPaymentMethod.value = "zpay_alipay"
    }
}
