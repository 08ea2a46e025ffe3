/*
 * Drives the task-publishing screen: both the top bar title and the body switch on
 * state.createTaskStep. Each step composable reads MainUiState and reports through onAction.
 * Editing narrows the full validation errors to touched fields, and handles a scroll-to-field
 * request through FormFieldAnchors, which TaskEditorForm fills with each field's y position in
 * root coordinates. Preview keeps the chosen payment method in saveable local state and passes it
 * with the confirm action. Success keeps two dialog flags locally. TaskEditorForm is internal and
 * also serves editing a published task, where isEditingPublished switches every action to its edit
 * counterpart.
 */
package com.solrelix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solrelix.app.ui.CreateTaskErrors
import com.solrelix.app.ui.CreateTaskForm
import com.solrelix.app.ui.CreateTaskStep
import com.solrelix.app.ui.FIELD_CLAIM_DEADLINE
import com.solrelix.app.ui.FIELD_DEADLINE
import com.solrelix.app.ui.FIELD_DESCRIPTION
import com.solrelix.app.ui.FIELD_INSTRUCTION_STEPS
import com.solrelix.app.ui.FIELD_SUBMIT_REQUIREMENT
import com.solrelix.app.ui.FIELD_TITLE
import com.solrelix.app.ui.FIELD_TOTAL_COUNT
import com.solrelix.app.ui.FIELD_UNIT_PRICE
import com.solrelix.app.ui.ImageTarget
import com.solrelix.app.ui.MAX_TASK_DESCRIPTION_IMAGES
import com.solrelix.app.ui.MAX_TASK_IMAGES
import com.solrelix.app.ui.MAX_TASK_INSTRUCTION_STEPS
import com.solrelix.app.ui.MAX_TASK_STEP_IMAGES
import com.solrelix.app.ui.MainAction
import com.solrelix.app.ui.MainUiState
import com.solrelix.app.ui.components.BountyButton
import com.solrelix.app.ui.components.BountyOutlinedButton
import com.solrelix.app.ui.components.BountyTextButton
import com.solrelix.app.ui.components.BountyTextField
import com.solrelix.app.ui.components.BountyTopBar
import com.solrelix.app.ui.components.EmptyState
import com.solrelix.app.ui.components.LabelValueRow
import com.solrelix.app.ui.components.MultiImageUploadBox
import com.solrelix.app.ui.components.SectionCard
import com.solrelix.app.ui.components.TaskEditorFloatingAction
import com.solrelix.app.ui.components.TaskEditorScrollBottomGap
import com.solrelix.app.ui.components.bountyDialogProperties
import com.solrelix.app.ui.components.money
import com.solrelix.app.ui.components.paymentRemainingText
import com.solrelix.app.ui.secondsFor
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Spacing
import com.solrelix.app.ui.theme.border
import com.solrelix.app.ui.theme.danger
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.surfaceBase
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textSecondary
import com.solrelix.app.ui.theme.warning

/**
 * The publish flow in three steps. Editing: the task form; submitting asks for a quote, or scrolls
 * to the first field with an error. Preview: the task summary and the payment card (wallet
 * balance, or Alipay when the quote offers it); confirming creates and pays the task. Success:
 * the task and order numbers and amounts; an unpaid order shows its countdown with pay and cancel.
 */
@Composable
fun CreateTaskScreen(
    state: MainUiState,
    onAction: (MainAction) -> Unit,
    onBack: () -> Unit,
) {
    // The step composables are ColumnScope extensions, so they can use weight(1f) to fill the
    // space between this top bar and their own bottom bars.
    Column(modifier = Modifier.fillMaxSize().background(surfaceMuted)) {
        // Exhaustive over CreateTaskStep, like the body switch below, so a new step needs both a
        // title and a body.
        BountyTopBar(
            title = when (state.createTaskStep) {
                CreateTaskStep.Editing -> "发布任务"
                CreateTaskStep.Preview -> "确认发布"
                CreateTaskStep.Success -> "发布结果"
            },
            onBack = onBack,
        )
        when (state.createTaskStep) {
            CreateTaskStep.Editing -> CreateTaskEditing(state, onAction)
            CreateTaskStep.Preview -> CreateTaskPreview(state, onAction)
            CreateTaskStep.Success -> CreateTaskSuccess(state, onAction)
        }
    }
}

/**
 * The form with errors only for the fields already touched. A scroll request from the state
 * brings its field into view and is then reported as handled.
 */
@Composable
private fun ColumnScope.CreateTaskEditing(state: MainUiState, onAction: (MainAction) -> Unit) {
    // touched holds the FIELD_* keys of fields that count as touched. Only errors for those keys
    // reach the form.
    val touched = state.createTaskTouched
    val all = state.createTaskErrors
    // Example: all.title has a message but FIELD_TITLE is not in touched, so title becomes null
    // and the title field shows no error. The same filter is applied to all eight fields.
    val errors = CreateTaskErrors(
        title = all.title.takeIf { FIELD_TITLE in touched },
        description = all.description.takeIf { FIELD_DESCRIPTION in touched },
        instructionSteps = all.instructionSteps.takeIf { FIELD_INSTRUCTION_STEPS in touched },
        unitPrice = all.unitPrice.takeIf { FIELD_UNIT_PRICE in touched },
        totalCount = all.totalCount.takeIf { FIELD_TOTAL_COUNT in touched },
        claimDeadlineAt = all.claimDeadlineAt.takeIf { FIELD_CLAIM_DEADLINE in touched },
        deadlineAt = all.deadlineAt.takeIf { FIELD_DEADLINE in touched },
        submitRequirement = all.submitRequirement.takeIf { FIELD_SUBMIT_REQUIREMENT in touched },
    )
    // The scroll state lives here, not inside the form, so the effect below and the form's
    // verticalScroll share it.
    val scrollState = rememberScrollState()
    // remember keeps one anchors object across recompositions. The form overwrites its offsets on
    // each layout pass, so positions stay current while scrolling.
    val anchors = remember { FormFieldAnchors() }
    // Converted to pixels because anchor offsets and scroll values are pixels; it is the margin
    // left above the target field.
    val gap = with(LocalDensity.current) { Spacing.lg.toPx() }
    // Keyed on the requested field, so the effect reruns only when the value changes. Asking again
    // for the field the key already holds does not rerun it, and a change to null restarts it only
    // to return at once.
    LaunchedEffect(state.createTaskScrollToField) {
        val field = state.createTaskScrollToField ?: return@LaunchedEffect
        // The current scroll value is passed so the target can be worked out from the field's
        // on-screen y. A null target means no scroll, but the request is still reported as
        // handled.
        anchors.scrollTargetFor(field, scrollState.value, gap)?.let { scrollState.animateScrollTo(it) }
        // animateScrollTo suspends until the animation ends, so the handled action goes out after
        // the scroll, or at once when there was no target.
        onAction(MainAction.CreateTaskScrollHandled)
    }
    // The box takes the space left below the top bar and stacks the floating action over the
    // scrolling form.
    Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
        TaskEditorForm(
            form = state.createTaskForm,
            errors = errors,
            isUploading = state.isUploadingTaskImage,
            isEditingPublished = false,
            scrollState = scrollState,
            anchors = anchors,
            onAction = onAction,
        )
        // Disabled while a quote is loading or an image is uploading, so SubmitCreateTask cannot
        // be sent twice or sent while image URLs are still pending.
        TaskEditorFloatingAction(
            label = if (state.isLoadingCreateQuote) "正在计算费用…" else "下一步：确认费用",
            enabled = !state.isLoadingCreateQuote && !state.isUploadingTaskImage,
            onClick = { onAction(MainAction.SubmitCreateTask) },
        )
    }
}

/** The task summary and the payment choice; the choice starts on wallet balance. */
@Composable
private fun ColumnScope.CreateTaskPreview(state: MainUiState, onAction: (MainAction) -> Unit) {
    // Preview shows the form as typed. Only the payment card and the Alipay option depend on the
    // quote.
    val form = state.createTaskForm
    val quote = state.createTaskQuote
    // rememberSaveable keeps the choice across configuration changes. It starts on wallet balance
    // each time Preview enters composition afresh.
    val selectedPaymentMethod = rememberSaveable { mutableStateOf("wallet_balance") }
    // A missing wallet counts as a balance of 0.0. The returned content is invoked inside the
    // payment card below, with the card's ColumnScope as receiver.
    val paymentCard = PaymentCardContent(quote, state.wallet?.balanceAmount ?: 0.0, selectedPaymentMethod)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SectionCard(title = "任务信息") {
            LabelValueRow("任务标题", form.title)
            // Unit price and count are the raw form strings, shown without formatting, unlike the
            // money() amounts on the success step.
            LabelValueRow("单价", "¥${form.unitPrice}")
            LabelValueRow("任务数量", "${form.totalCount} 份")
            // Only non-empty steps are counted. Example: three steps with one left empty show "2
            // 步".
            LabelValueRow("操作步骤", "${form.instructionSteps.count { !it.isEmpty }} 步")
            LabelValueRow("领取截止", form.claimDeadlineAt)
            LabelValueRow("任务截止", form.deadlineAt)
        }
        SectionCard(title = "支付方式") {
            paymentCard(this)
            // A null quote or a null method list makes the comparison false, so the Alipay row is
            // hidden until a quote lists "zpay_alipay".
            if (quote?.availablePaymentMethods?.contains("zpay_alipay") == true) {
                // Both the row click and the radio click set the same saveable state, so tapping
                // anywhere on the row selects Alipay.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, border.copy(alpha = 0.75f), Radius.lgShape)
                        .clickable(onClick = PaymentMethodAlipayClick(selectedPaymentMethod))
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = selectedPaymentMethod.value == "zpay_alipay",
                        onClick = PaymentMethodAlipayRadio(selectedPaymentMethod),
                    )
                    Text("支付宝支付", color = ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
    // The action bar sits outside the scrolling column. It stays visible and gets navigation bar
    // padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // Going back to edit is blocked while a create request runs.
            BountyOutlinedButton(
                onClick = { onAction(MainAction.EditCreateTask) },
                enabled = !state.isCreatingTask,
                modifier = Modifier.weight(1f),
            ) { Text("返回修改") }
            // The method chosen at tap time is sent with the confirm action. It stays disabled
            // until a quote exists.
            BountyButton(
                onClick = { onAction(MainAction.ConfirmCreateTask(selectedPaymentMethod.value)) },
                enabled = !state.isCreatingTask && quote != null,
                modifier = Modifier.weight(1f),
            ) { Text(if (state.isCreatingTask) "提交中…" else "确认发布并支付") }
        }
        // Creates the order without passing a payment method. It is gated the same way as confirm.
        BountyTextButton(
            onClick = { onAction(MainAction.CreatePendingTask) },
            enabled = !state.isCreatingTask && quote != null,
        ) { Text("先创建订单，稍后支付") }
    }
}

/**
 * The created task and its order. An unpaid order shows the payment countdown, pay (after picking
 * a method) and cancel (after a confirmation dialog). Reuse prefills the form from this task;
 * start new empties it.
 */
@Composable
private fun ColumnScope.CreateTaskSuccess(state: MainUiState, onAction: (MainAction) -> Unit) {
    val feedback = state.createdTaskFeedback
    // Both flags use remember, not rememberSaveable, so an open dialog closes on a configuration
    // change. The cancel flag is a MutableState object because the helper actions below receive
    // it.
    val showCancelDialog = remember { mutableStateOf(false) }
    var choosingPayment by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (feedback == null) {
            // Shown when there is no created-task feedback. The bottom buttons stay, with reuse
            // disabled.
            EmptyState(title = "暂无发布结果", modifier = Modifier.fillMaxWidth())
        } else {
            // The cancel state applies only when the cancel in progress is for this task.
            val isPending = feedback.orderStatus == PENDING_PAYMENT_ORDER_STATUS
            val cancelling = state.cancellingPendingPaymentTaskId == feedback.taskId
            // Example: a status other than pending with paidAt null counts as closed, and the
            // title says the order is closed. The same status with paidAt set counts as published.
            val isClosed = !isPending && feedback.paidAt == null
            SectionCard(title = if (isPending) "任务已创建，等待支付" else if (isClosed) "订单已关闭，任务未发布" else "任务发布成功") {
                LabelValueRow("任务编号", feedback.taskNo)
                LabelValueRow("订单编号", feedback.orderNo)
                LabelValueRow("任务本金", "¥${feedback.taskAmount.money()}")
                LabelValueRow("发布平台费", "¥${feedback.platformFeeAmount.money()}")
                LabelValueRow("合计", "¥${feedback.totalAmount.money()}")
                // The status label also gets isClosed and paidAt, so it can agree with the card
                // title above.
                LabelValueRow("订单状态", orderStatusLabel(feedback.orderStatus, isClosed, feedback.paidAt))
                LabelValueRow("支付方式", paymentMethodLabel(feedback.paymentMethod))
                // The payment time row appears only once paidAt is set.
                feedback.paidAt?.let { LabelValueRow("支付时间", shortDateTime(it)) }
                if (isPending) {
                    // Remaining seconds are derived from state.paymentCountdown, the task id and
                    // the remaining seconds carried in the feedback. They are recomputed on each
                    // recomposition.
                    val seconds = secondsFor(state.paymentCountdown, feedback.taskId, feedback.paymentRemainingSeconds)
                    Text(
                        text = "支付剩余 ${paymentRemainingText(seconds)}",
                        color = warning,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Shown only when the external payment being confirmed is for this task.
                    if (state.externalPaymentTaskId == feedback.taskId) {
                        Text("正在确认支付结果…", color = mist, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        // The cancel button only opens the confirmation dialog. It is disabled
                        // while this task's cancel is running.
                        BountyOutlinedButton(
                            onClick = { showCancelDialog.value = true },
                            enabled = !cancelling,
                            modifier = Modifier.weight(1f),
                        ) { Text(if (cancelling) "取消中…" else "取消支付") }
                        // The pay button only opens the method dialog. It is disabled while a
                        // payment is running or this task is being cancelled.
                        BountyButton(
                            onClick = { choosingPayment = true },
                            enabled = !state.isPayingPublisherTask && !cancelling,
                            modifier = Modifier.weight(1f),
                        ) { Text(if (state.isPayingPublisherTask) "支付中…" else "立即支付") }
                    }
                }
            }
        }
    }
    // This bottom row is always composed, even when there is no feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // Reuse needs feedback to exist. Start new below is always enabled.
        BountyOutlinedButton(
            onClick = ReuseCreatedTaskAction(onAction),
            enabled = feedback != null,
            modifier = Modifier.weight(1f),
        ) { Text("再发一个同样的任务") }
        BountyButton(
            onClick = StartNewCreateTaskAction(onAction),
            modifier = Modifier.weight(1f),
        ) { Text("发布新任务") }
    }
    // The dialog also needs feedback. If feedback becomes null, the flag stays set but no dialog
    // is shown.
    if (feedback != null && showCancelDialog.value) {
        // Dismissing from outside and tapping the dismiss button use the same helper. The confirm
        // helper receives the task feedback and the flag.
        AlertDialog(
            onDismissRequest = DismissCancelDialogAction(showCancelDialog),
            title = { Text("取消支付", style = Heading.sm, color = textPrimary) },
            text = { Text("取消后该任务不会发布，确定取消这笔待支付订单吗？", color = textSecondary) },
            confirmButton = {
                TextButton(onClick = CancelPendingPaymentAction(onAction, feedback, showCancelDialog)) {
                    Text("取消支付", color = danger)
                }
            },
            dismissButton = {
                TextButton(onClick = DismissCancelDialogAction(showCancelDialog)) { Text("再想想", color = ink) }
            },
            containerColor = surfaceBase,
            properties = bountyDialogProperties,
        )
    }
    // The dialog lists the methods from the created feedback, not the preview's quote.
    if (feedback != null && choosingPayment) {
        // The pick handler clears the flag before sending PayPublisherTask, so the dialog is gone
        // by the next recomposition.
        PaymentMethodDialog(
            methods = feedback.availablePaymentMethods,
            onPick = { method ->
                choosingPayment = false
                onAction(MainAction.PayPublisherTask(feedback.taskId, method))
            },
            onDismiss = { choosingPayment = false },
        )
    }
}

/**
 * The task form shared by publishing and by editing a published task. Each field reports its
 * position to anchors, so a scroll request can bring it into view. When editing a published task
 * the edit actions are sent and unit price and count are read-only, because an update cannot
 * change them. Picked images go to the action as URI strings.
 */
@Composable
internal fun TaskEditorForm(
    form: CreateTaskForm,
    errors: CreateTaskErrors,
    isUploading: Boolean,
    isEditingPublished: Boolean,
    scrollState: ScrollState,
    anchors: FormFieldAnchors,
    onAction: (MainAction) -> Unit,
) {
    // All three launchers are registered unconditionally, since composable calls cannot depend on
    // a branch. Each one caps its multi-pick at the matching image limit.
    val descriptionPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_TASK_DESCRIPTION_IMAGES)
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // A cancelled pick gives an empty list and sends nothing. Picked URIs go out as
            // strings, in the order the picker returned them.
            val values = uris.map { it.toString() }
            onAction(
                if (isEditingPublished) MainAction.AddEditImages(ImageTarget.Description, values)
                else MainAction.AddCreateImages(ImageTarget.Description, values)
            )
        }
    }
    val requirementPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_TASK_IMAGES)
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            val values = uris.map { it.toString() }
            onAction(
                if (isEditingPublished) MainAction.AddEditImages(ImageTarget.Requirement, values)
                else MainAction.AddCreateImages(ImageTarget.Requirement, values)
            )
        }
    }
    // The step whose screenshots are being picked; kept across the trip to the picker.
    var pickingStep by rememberSaveable { mutableIntStateOf(-1) }
    // An index of -1 means no step was chosen, and any result is dropped. pickingStep is not
    // cleared after a pick; each step's onPick sets it again before launching.
    val stepPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_TASK_STEP_IMAGES)
    ) { uris: List<Uri> ->
        val index = pickingStep
        if (uris.isNotEmpty() && index >= 0) {
            val values = uris.map { it.toString() }
            onAction(
                if (isEditingPublished) MainAction.AddEditStepImages(index, values)
                else MainAction.AddCreateStepImages(index, values)
            )
        }
    }
    // One request, limited to images, is rebuilt on each composition and shared by all three
    // pickers.
    val imageRequest = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
    // It stores the field's top y in root coordinates, overwritten on every layout or position
    // change, including each scroll frame.
    fun Modifier.anchor(field: String): Modifier =
        onGloballyPositioned { anchors.offsets[field] = it.positionInRoot().y }

    // onGloballyPositioned comes before verticalScroll, so viewportTop is the visible column's
    // top, not the content's. The extra bottom padding lets the last field scroll above the
    // floating action.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { anchors.viewportTop = it.positionInRoot().y }
            .verticalScroll(scrollState)
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 14.dp + TaskEditorScrollBottomGap),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SectionCard(title = "任务内容") {
            // Title and description go through the same actions whether or not they are touched.
            // Which errors show is decided by the caller.
            BountyTextField(
                value = form.title,
                onValueChange = {
                    onAction(if (isEditingPublished) MainAction.EditPublishedTitleChanged(it) else MainAction.TitleChanged(it))
                },
                modifier = Modifier.fillMaxWidth().anchor(FIELD_TITLE),
                label = "任务标题",
                singleLine = true,
                isError = errors.title != null,
                supportingText = errors.title,
            )
            BountyTextField(
                value = form.description,
                onValueChange = {
                    onAction(
                        if (isEditingPublished) MainAction.EditPublishedDescriptionChanged(it)
                        else MainAction.DescriptionChanged(it)
                    )
                },
                modifier = Modifier.fillMaxWidth().anchor(FIELD_DESCRIPTION),
                label = "任务说明",
                minLines = 4,
                isError = errors.description != null,
                supportingText = errors.description,
            )
            // firstIsCover marks the first image as the cover, so removing it promotes the next
            // one.
            MultiImageUploadBox(
                title = "说明配图",
                hint = "第一张作为封面",
                images = form.descriptionImages,
                maxImages = MAX_TASK_DESCRIPTION_IMAGES,
                isUploading = isUploading,
                firstIsCover = true,
                onPick = { descriptionPicker.launch(imageRequest) },
                onRemove = { url ->
                    onAction(
                        if (isEditingPublished) MainAction.RemoveEditImage(ImageTarget.Description, url)
                        else MainAction.RemoveCreateImage(ImageTarget.Description, url)
                    )
                },
            )
        }
        // The anchor is on the whole card, because the steps error is printed at the top of the
        // card, not under a field.
        SectionCard(title = "操作步骤", modifier = Modifier.anchor(FIELD_INSTRUCTION_STEPS)) {
            errors.instructionSteps?.let {
                Text(it, color = danger, style = MaterialTheme.typography.bodySmall)
            }
            // Steps are addressed only by list index, with no key. Removing a step shifts the
            // indices of every later step in all the actions below.
            form.instructionSteps.forEachIndexed { index, step ->
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("第 ${index + 1} 步", color = textPrimary, style = Heading.cardTitle)
                        Spacer(Modifier.weight(1f))
                        // The delete button is hidden when one step is left, so the list never
                        // becomes empty from here.
                        if (form.instructionSteps.size > 1) {
                            BountyTextButton(
                                onClick = {
                                    onAction(
                                        if (isEditingPublished) MainAction.RemoveEditPublishedStep(index)
                                        else MainAction.RemoveInstructionStep(index)
                                    )
                                },
                            ) { Text("删除") }
                        }
                    }
                    BountyTextField(
                        value = step.description,
                        onValueChange = {
                            onAction(
                                if (isEditingPublished) MainAction.EditPublishedStepDescriptionChanged(index, it)
                                else MainAction.InstructionStepDescriptionChanged(index, it)
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = "步骤说明",
                        minLines = 2,
                    )
                    // onPick records this step's index before launching, because the shared step
                    // picker callback only knows pickingStep.
                    MultiImageUploadBox(
                        title = "步骤截图",
                        images = step.images,
                        maxImages = MAX_TASK_STEP_IMAGES,
                        isUploading = isUploading,
                        onPick = {
                            pickingStep = index
                            stepPicker.launch(imageRequest)
                        },
                        onRemove = { url ->
                            onAction(
                                if (isEditingPublished) MainAction.RemoveEditStepImage(index, url)
                                else MainAction.RemoveCreateStepImage(index, url)
                            )
                        },
                    )
                }
            }
            // The add button disappears at MAX_TASK_INSTRUCTION_STEPS. At one below the limit, it
            // still adds the last allowed step.
            if (form.instructionSteps.size < MAX_TASK_INSTRUCTION_STEPS) {
                BountyOutlinedButton(
                    onClick = {
                        onAction(if (isEditingPublished) MainAction.AddEditPublishedStep else MainAction.AddInstructionStep)
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("添加步骤") }
            }
        }
        SectionCard(title = "价格与数量") {
            // When editing a published task, both the disabled field and the guard in
            // onValueChange stop price changes, so no UnitPriceChanged is sent.
            BountyTextField(
                value = form.unitPrice,
                onValueChange = { if (!isEditingPublished) onAction(MainAction.UnitPriceChanged(it)) },
                modifier = Modifier.fillMaxWidth().anchor(FIELD_UNIT_PRICE),
                label = "单价（元）",
                enabled = !isEditingPublished,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                isError = errors.unitPrice != null,
                supportingText = errors.unitPrice,
            )
            // The same double lock as the price applies to the count. The Number keyboard is only
            // a hint, and the value is sent as typed.
            BountyTextField(
                value = form.totalCount,
                onValueChange = { if (!isEditingPublished) onAction(MainAction.TotalCountChanged(it)) },
                modifier = Modifier.fillMaxWidth().anchor(FIELD_TOTAL_COUNT),
                label = "任务数量（份）",
                enabled = !isEditingPublished,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                isError = errors.totalCount != null,
                supportingText = errors.totalCount,
            )
            // This note appears only in edit mode, where both fields above are disabled.
            if (isEditingPublished) {
                Text("单价和数量发布后不能修改。", color = mist, style = MaterialTheme.typography.bodySmall)
            }
        }
        SectionCard(title = "时间") {
            // Both deadlines are free text. The placeholders show the expected format, but nothing
            // here parses or compares them.
            BountyTextField(
                value = form.claimDeadlineAt,
                onValueChange = {
                    onAction(
                        if (isEditingPublished) MainAction.EditPublishedClaimDeadlineChanged(it)
                        else MainAction.ClaimDeadlineChanged(it)
                    )
                },
                modifier = Modifier.fillMaxWidth().anchor(FIELD_CLAIM_DEADLINE),
                label = "领取截止时间",
                placeholder = "例如 2025-01-31 18:00",
                singleLine = true,
                isError = errors.claimDeadlineAt != null,
                supportingText = errors.claimDeadlineAt,
            )
            BountyTextField(
                value = form.deadlineAt,
                onValueChange = {
                    onAction(
                        if (isEditingPublished) MainAction.EditPublishedDeadlineChanged(it)
                        else MainAction.DeadlineChanged(it)
                    )
                },
                modifier = Modifier.fillMaxWidth().anchor(FIELD_DEADLINE),
                label = "任务截止时间",
                placeholder = "例如 2025-02-07 18:00",
                singleLine = true,
                isError = errors.deadlineAt != null,
                supportingText = errors.deadlineAt,
            )
        }
        SectionCard(title = "提交要求") {
            // The submit requirement anchor points at the text field, so a scroll request lands on
            // it rather than on the example images below.
            BountyTextField(
                value = form.submitRequirement,
                onValueChange = {
                    onAction(
                        if (isEditingPublished) MainAction.EditPublishedRequirementChanged(it)
                        else MainAction.RequirementChanged(it)
                    )
                },
                modifier = Modifier.fillMaxWidth().anchor(FIELD_SUBMIT_REQUIREMENT),
                label = "需要接单方提交什么",
                minLines = 3,
                isError = errors.submitRequirement != null,
                supportingText = errors.submitRequirement,
            )
            // Requirement images share the isUploading flag with the other image boxes, so any
            // upload marks every box as uploading.
            MultiImageUploadBox(
                title = "要求示例图",
                images = form.requirementImages,
                maxImages = MAX_TASK_IMAGES,
                isUploading = isUploading,
                onPick = { requirementPicker.launch(imageRequest) },
                onRemove = { url ->
                    onAction(
                        if (isEditingPublished) MainAction.RemoveEditImage(ImageTarget.Requirement, url)
                        else MainAction.RemoveCreateImage(ImageTarget.Requirement, url)
                    )
                },
            )
        }
    }
}
