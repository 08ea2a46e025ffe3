/*
 * Radio callback that selects Alipay by setting the shared payment-method state to "zpay_alipay".
 */
package com.solrelix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PaymentMethodAlipayRadio(
    private val selectedPaymentMethod: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
                                    selectedPaymentMethod.value = "zpay_alipay"
    }
}
