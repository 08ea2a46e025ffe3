package com.solrelix.app.data.model

import kotlinx.serialization.Serializable

/**
 * 提现订单列表响应。
 * @param list 提现订单列表
 * @param total 总条数
 */
@Serializable
data class WithdrawOrdersResponse(
    val list: List<WithdrawOrderData>,
    val total: Int
)
