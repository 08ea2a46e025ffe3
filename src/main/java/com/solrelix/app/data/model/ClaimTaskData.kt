package com.solrelix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 领取任务数据 */
@Serializable
data class ClaimTaskData(
    @SerialName("sub_task_id") val subTaskId: Int,
    @SerialName("sub_task_no") val subTaskNo: String,
    @SerialName("sub_task_status") val subTaskStatus: String
)
