// A stand-in for the task-bounty backend, for tests and the start command: accounts (captcha, SMS
// codes, register, sign-in, passwords, profiles, follows), uploads, the wallet (transactions,
// withdrawals, recharges) and the app-wide answers (announcements, support contacts, feedback,
// app version).
package com.solrelix.stub

import com.solrelix.app.data.model.Announcement
import com.solrelix.app.data.model.AnnouncementResponse
import com.solrelix.app.data.model.AppVersionInfo
import com.solrelix.app.data.model.ChangePasswordRequest
import com.solrelix.app.data.model.DeleteUploadData
import com.solrelix.app.data.model.ImageCaptchaData
import com.solrelix.app.data.model.LoginData
import com.solrelix.app.data.model.LoginRequest
import com.solrelix.app.data.model.RechargeOrderData
import com.solrelix.app.data.model.RechargeRequest
import com.solrelix.app.data.model.RegisterData
import com.solrelix.app.data.model.RegisterRequest
import com.solrelix.app.data.model.ResetPasswordRequest
import com.solrelix.app.data.model.SendSmsCodeRequest
import com.solrelix.app.data.model.SmsCodeData
import com.solrelix.app.data.model.SmsLoginRequest
import com.solrelix.app.data.model.StatusData
import com.solrelix.app.data.model.SupportContactsResponse
import com.solrelix.app.data.model.UpdateProfileRequest
import com.solrelix.app.data.model.UploadImageData
import com.solrelix.app.data.model.UserFeedbackData
import com.solrelix.app.data.model.UserFeedbackRequest
import com.solrelix.app.data.model.UserMeData
import com.solrelix.app.data.model.UserProfile
import com.solrelix.app.data.model.UserPublicProfile
import com.solrelix.app.data.model.UserRelationListResponse
import com.solrelix.app.data.model.WalletInfo
import com.solrelix.app.data.model.WalletTransactionData
import com.solrelix.app.data.model.WalletTransactionsResponse
import com.solrelix.app.data.model.WithdrawOrderData
import com.solrelix.app.data.model.WithdrawOrdersResponse
import com.solrelix.app.data.model.WithdrawRequest
import com.solrelix.app.data.model.WithdrawSubmitData
import com.solrelix.app.ui.PASSWORD_MAX_LENGTH
import com.solrelix.app.ui.PASSWORD_MIN_LENGTH
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Base64
import javax.imageio.ImageIO

private val MOBILE = Regex("^1\\d{10}$")
private const val CAPTCHA_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
private val SMS_SCENES = setOf("register", "login", "reset_password")

// ---- checks shared by the endpoints ----

internal fun requireMobile(mobile: String): String {
    val trimmed = mobile.trim()
    if (!MOBILE.matches(trimmed)) throw ApiError(400, "请输入正确的手机号")
    return trimmed
}

/** The app's password policy (ui/PasswordPolicy.kt), with its messages. */
internal fun requirePassword(password: String) {
    if (password.length !in PASSWORD_MIN_LENGTH..PASSWORD_MAX_LENGTH) throw ApiError(400, "密码长度必须为 8-16 位")
    if (password.none { it.isLetter() } || password.none { it.isDigit() }) throw ApiError(400, "密码必须同时包含字母和数字")
}

internal fun checkPage(page: Int, pageSize: Int) {
    if (page < 1) throw ApiError(400, "页码必须从 1 开始")
    if (pageSize !in 1..100) throw ApiError(400, "每页数量必须在 1-100 之间")
}

internal fun <T> List<T>.pageOf(page: Int, pageSize: Int): List<T> {
    val from = (page - 1).toLong() * pageSize
    return if (from >= size) emptyList() else subList(from.toInt(), minOf(size.toLong(), from + pageSize).toInt())
}

internal fun hasAtMostTwoDecimals(amount: Double) = BigDecimal.valueOf(amount).stripTrailingZeros().scale() <= 2

private fun StandInStore.useSmsCode(mobile: String, scene: String, code: String) {
    val sent = smsCodes["$mobile:$scene"]
    if (sent == null) throw ApiError(400, "请先获取短信验证码")
    if (sent.used) throw ApiError(400, "短信验证码已使用，请重新获取")
    if (!now().isBefore(sent.expiresAt)) throw ApiError(400, "短信验证码已过期，请重新获取")
    if (sent.code != code.trim()) throw ApiError(400, "短信验证码错误")
    sent.used = true
}

private fun StandInStore.setPassword(user: UserRecord, password: String) {
    user.passwordSalt = randomToken(8)
    user.passwordHash = hashPassword(user.passwordSalt, password)
}

private fun StandInStore.passwordMatches(user: UserRecord, password: String) =
    hashPassword(user.passwordSalt, password) == user.passwordHash

private fun StandInStore.openSession(user: UserRecord): LoginData {
    val token = randomToken(24)
    sessions[token] = user.id
    return LoginData(accessToken = token, tokenType = "Bearer", user = UserProfile(user.id, user.nickname))
}

private fun StandInStore.dropSessions(user: UserRecord) {
    sessions.values.removeIf { it == user.id }
}

/** The profile fields shared by register and updateProfile, checked before anything is stored. */
private class ProfileFields(
    val nickname: String?,
    val gender: Int?,
    val birthday: String?,
    val bio: String?,
)

private fun StandInStore.checkProfile(nickname: String?, gender: Int?, birthday: String?, bio: String?): ProfileFields {
    val name = nickname?.trim()
    if (name != null && name.isEmpty()) throw ApiError(400, "昵称不能为空")
    if (name != null && name.length > 20) throw ApiError(400, "昵称不能超过 20 个字")
    if (gender != null && gender !in 0..2) throw ApiError(400, "性别参数无效")
    val day = birthday?.trim()?.takeIf { it.isNotEmpty() }
    if (day != null) {
        val date = try {
            LocalDate.parse(day)
        } catch (e: DateTimeParseException) {
            throw ApiError(400, "生日格式应为 yyyy-MM-dd")
        }
        if (date.isAfter(now().toLocalDate())) throw ApiError(400, "生日不能晚于今天")
    }
    if (bio != null && bio.length > 200) throw ApiError(400, "个人简介不能超过 200 个字")
    return ProfileFields(name, gender, day, bio)
}

// ---- captcha and SMS ----

fun StandInStore.imageCaptcha(): ImageCaptchaData {
    val code = String(CharArray(4) { CAPTCHA_ALPHABET[random.nextInt(CAPTCHA_ALPHABET.length)] })
    val id = randomToken(16)
    captchas[id] = CaptchaRecord(id, code, now().plus(settings.captchaTtl))
    println("[stand-in captcha] $id: $code")
    return ImageCaptchaData(captchaId = id, imageBase64 = Base64.getEncoder().encodeToString(drawCaptcha(code)))
}

/** A 120×44 PNG showing [code] over a few noise lines. */
private fun StandInStore.drawCaptcha(code: String): ByteArray {
    val image = BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color(0xF2, 0xF4, 0xF7)
    g.fillRect(0, 0, image.width, image.height)
    g.stroke = BasicStroke(1.5f)
    repeat(5) {
        g.color = Color(150 + random.nextInt(80), 150 + random.nextInt(80), 150 + random.nextInt(80))
        g.drawLine(random.nextInt(120), random.nextInt(44), random.nextInt(120), random.nextInt(44))
    }
    g.font = Font(Font.SANS_SERIF, Font.BOLD, 28)
    code.forEachIndexed { index, char ->
        val x = 10.0 + index * 26
        val angle = (random.nextInt(31) - 15) * Math.PI / 180
        g.color = Color(random.nextInt(90), random.nextInt(90), 60 + random.nextInt(120))
        g.rotate(angle, x + 10, 22.0)
        g.drawString(char.toString(), x.toFloat(), 33f)
        g.rotate(-angle, x + 10, 22.0)
    }
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

fun StandInStore.sendSmsCode(request: SendSmsCodeRequest): SmsCodeData {
    val mobile = requireMobile(request.mobile)
    if (request.scene !in SMS_SCENES) throw ApiError(400, "不支持的验证码场景")
    val captcha = captchas.remove(request.imageCaptchaId)
    if (captcha == null || !now().isBefore(captcha.expiresAt)) throw ApiError(400, "图形验证码已失效，请刷新后重试")
    if (!captcha.code.equals(request.imageCaptchaCode.trim(), ignoreCase = true)) throw ApiError(400, "图形验证码错误")
    val registered = userByMobile(mobile) != null
    if (request.scene == "register" && registered) throw ApiError(409, "该手机号已注册")
    if (request.scene != "register" && !registered) throw ApiError(404, "该手机号未注册")
    val key = "$mobile:${request.scene}"
    val last = smsCodes[key]
    val now = now()
    if (last != null) {
        val wait = secondsUntil(last.sentAt.plus(settings.smsResendInterval))
        if (wait > 0) throw ApiError(429, "验证码发送过于频繁，请 $wait 秒后再试")
    }
    val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
    smsCodes[key] = SmsCodeRecord(mobile, request.scene, code, now, now.plus(settings.smsCodeTtl))
    println("[stand-in SMS gateway] to $mobile, scene ${request.scene}: code $code")
    return SmsCodeData(
        mobile = mobile,
        scene = request.scene,
        expiresIn = settings.smsCodeTtl.seconds.toInt(),
        resendAfter = settings.smsResendInterval.seconds.toInt(),
    )
}

// ---- accounts and sessions ----

fun StandInStore.register(request: RegisterRequest): RegisterData {
    val mobile = requireMobile(request.mobile)
    requirePassword(request.password)
    if (userByMobile(mobile) != null) throw ApiError(409, "该手机号已注册")
    val inviter = request.inviteCode?.trim()?.takeIf { it.isNotEmpty() }?.let { code ->
        users.values.firstOrNull { it.inviteCode.equals(code, ignoreCase = true) } ?: throw ApiError(400, "邀请码不存在")
    }
    val profile = checkProfile(request.nickname, request.gender, request.birthday, request.bio)
    useSmsCode(mobile, "register", request.verificationCode)
    var inviteCode: String
    do {
        inviteCode = String(CharArray(6) { CAPTCHA_ALPHABET[random.nextInt(CAPTCHA_ALPHABET.length)] })
    } while (users.values.any { it.inviteCode == inviteCode })
    val user = UserRecord(
        id = nextId(),
        mobile = mobile,
        passwordSalt = "",
        passwordHash = "",
        nickname = profile.nickname ?: "用户${mobile.takeLast(4)}",
        inviteCode = inviteCode,
        invitedBy = inviter?.id,
        createdAt = now(),
    )
    setPassword(user, request.password)
    user.gender = profile.gender
    user.birthday = profile.birthday
    user.province = request.province?.trim()?.takeIf { it.isNotEmpty() }
    user.city = request.city?.trim()?.takeIf { it.isNotEmpty() }
    user.district = request.district?.trim()?.takeIf { it.isNotEmpty() }
    user.bio = profile.bio
    users[user.id] = user
    return RegisterData(userId = user.id, inviteCode = user.inviteCode)
}

fun StandInStore.login(request: LoginRequest): LoginData {
    val user = userByMobile(request.mobile.trim())
    if (user == null || !passwordMatches(user, request.password)) throw ApiError(400, "手机号或密码错误")
    return openSession(user)
}

fun StandInStore.loginWithSmsCode(request: SmsLoginRequest): LoginData {
    val mobile = requireMobile(request.mobile)
    val user = userByMobile(mobile) ?: throw ApiError(404, "该手机号未注册")
    useSmsCode(mobile, "login", request.verificationCode)
    return openSession(user)
}

fun StandInStore.logout(token: String): StatusData {
    sessions.remove(token)
    return StatusData()
}

fun StandInStore.resetPassword(request: ResetPasswordRequest): StatusData {
    val mobile = requireMobile(request.mobile)
    val user = userByMobile(mobile) ?: throw ApiError(404, "该手机号未注册")
    requirePassword(request.newPassword)
    useSmsCode(mobile, "reset_password", request.verificationCode)
    setPassword(user, request.newPassword)
    dropSessions(user)
    return StatusData()
}

/** Every session of the account ends, so the app signs in again with the new password. */
fun StandInStore.changePassword(user: UserRecord, request: ChangePasswordRequest): StatusData {
    if (!passwordMatches(user, request.oldPassword)) throw ApiError(400, "原密码错误")
    requirePassword(request.newPassword)
    if (request.newPassword == request.oldPassword) throw ApiError(400, "新密码不能与原密码相同")
    setPassword(user, request.newPassword)
    dropSessions(user)
    return StatusData()
}

// ---- profiles and follows ----

private fun UserRecord.region(): String? =
    listOfNotNull(province, city, district).filter { it.isNotBlank() }.joinToString(" ").ifEmpty { null }

private fun StandInStore.publishedCount(user: UserRecord) =
    tasks.values.count { it.publisherId == user.id && !it.deleted && it.orderStatus == "paid" }

private fun StandInStore.followerCount(user: UserRecord) = users.values.count { user.id in it.following }

fun StandInStore.me(user: UserRecord) = UserMeData(
    id = user.id,
    nickname = user.nickname,
    avatarUrl = user.avatarUrl,
    mobile = user.mobile,
    gender = user.gender,
    birthday = user.birthday,
    province = user.province,
    city = user.city,
    district = user.district,
    region = user.region(),
    bio = user.bio,
    inviteCode = user.inviteCode,
    platformFeeRate = settings.platformFeeRate,
    invitedCount = users.values.count { it.invitedBy == user.id },
    claimedCount = subTasks.values.count { it.claimerId == user.id },
    publishedCount = publishedCount(user),
    followerCount = followerCount(user),
    followingCount = user.following.size,
)

fun StandInStore.updateProfile(user: UserRecord, request: UpdateProfileRequest): UserMeData {
    val profile = checkProfile(request.nickname, request.gender, request.birthday, request.bio)
    val avatar = request.avatarImageId?.let { id ->
        uploads[id]?.takeIf { it.ownerId == user.id } ?: throw ApiError(400, "头像图片不存在，请重新上传")
    }
    profile.nickname?.let { user.nickname = it }
    profile.gender?.let { user.gender = it }
    if (request.birthday != null) user.birthday = profile.birthday
    request.province?.let { user.province = it.trim() }
    request.city?.let { user.city = it.trim() }
    request.district?.let { user.district = it.trim() }
    request.bio?.let { user.bio = it }
    if (avatar != null) {
        avatar.status = "bound"
        avatar.expiresAt = null
        user.avatarImageId = avatar.id
        user.avatarUrl = uploadUrl(avatar)
    }
    return me(user)
}

private fun StandInStore.userOr404(userId: Int) = users[userId] ?: throw ApiError(404, "用户不存在")

/** [user]'s public profile as [caller] (null: anonymous) sees it. */
fun StandInStore.publicProfile(caller: UserRecord?, user: UserRecord) = UserPublicProfile(
    id = user.id,
    nickname = user.nickname,
    avatarUrl = user.avatarUrl,
    gender = user.gender,
    region = user.region(),
    bio = user.bio,
    publishedCount = publishedCount(user),
    followerCount = followerCount(user),
    followingCount = user.following.size,
    isFollowing = caller != null && user.id in caller.following,
    isSelf = caller?.id == user.id,
)

fun StandInStore.userProfile(caller: UserRecord?, userId: Int) = publicProfile(caller, userOr404(userId))

/** Matches the nickname (any part, any case), or the exact user id or mobile. */
fun StandInStore.searchUsers(caller: UserRecord?, keyword: String, page: Int, pageSize: Int): UserRelationListResponse {
    checkPage(page, pageSize)
    val word = keyword.trim()
    if (word.isEmpty()) throw ApiError(400, "请输入搜索关键词")
    val found = users.values.filter {
        it.nickname.contains(word, ignoreCase = true) || it.id.toString() == word || it.mobile == word
    }
    return UserRelationListResponse(found.pageOf(page, pageSize).map { publicProfile(caller, it) }, found.size)
}

/** Newest follow first. */
fun StandInStore.following(caller: UserRecord?, userId: Int, page: Int, pageSize: Int): UserRelationListResponse {
    checkPage(page, pageSize)
    val user = userOr404(userId)
    val list = user.following.entries.sortedByDescending { it.value }.mapNotNull { users[it.key] }
    return UserRelationListResponse(list.pageOf(page, pageSize).map { publicProfile(caller, it) }, list.size)
}

/** Newest follower first. */
fun StandInStore.followers(caller: UserRecord?, userId: Int, page: Int, pageSize: Int): UserRelationListResponse {
    checkPage(page, pageSize)
    val user = userOr404(userId)
    val list = users.values.filter { user.id in it.following }.sortedByDescending { it.following.getValue(user.id) }
    return UserRelationListResponse(list.pageOf(page, pageSize).map { publicProfile(caller, it) }, list.size)
}

/** Following twice, or unfollowing someone not followed, changes nothing and is no error. */
fun StandInStore.follow(caller: UserRecord, userId: Int, follow: Boolean): UserPublicProfile {
    val user = userOr404(userId)
    if (user.id == caller.id) throw ApiError(400, "不能关注自己")
    if (follow) caller.following.putIfAbsent(user.id, nextSequence()) else caller.following.remove(user.id)
    return publicProfile(caller, user)
}

// ---- uploads ----

private fun imageType(bytes: ByteArray, declared: String?): Pair<String, String>? {
    fun starts(vararg b: Int) = bytes.size >= b.size && b.indices.all { bytes[it] == b[it].toByte() }
    return when {
        starts(0xFF, 0xD8, 0xFF) -> "image/jpeg" to "jpg"
        starts(0x89, 0x50, 0x4E, 0x47) -> "image/png" to "png"
        starts(0x47, 0x49, 0x46, 0x38) -> "image/gif" to "gif"
        bytes.size > 12 && starts(0x52, 0x49, 0x46, 0x46) && String(bytes, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp" to "webp"
        declared != null && declared.startsWith("image/") ->
            declared to (declared.substringAfter('/').substringBefore(';').let { if (it == "jpeg") "jpg" else it })
        else -> null
    }
}

fun StandInStore.upload(user: UserRecord, bytes: ByteArray, declaredType: String?): UploadImageData {
    if (bytes.isEmpty()) throw ApiError(400, "请选择要上传的图片")
    if (bytes.size > settings.maxUploadBytes) throw ApiError(400, "图片不能超过 ${settings.maxUploadBytes / 1024 / 1024}MB")
    val (type, extension) = imageType(bytes, declaredType) ?: throw ApiError(400, "仅支持上传图片")
    val upload = UploadRecord(nextId(), user.id, bytes, type, extension, now())
    upload.expiresAt = upload.createdAt.plus(settings.uploadTtl)
    uploads[upload.id] = upload
    return UploadImageData(upload.id, uploadUrl(upload), upload.status, upload.expiresAt?.text())
}

fun StandInStore.deleteUpload(user: UserRecord, imageId: Int): DeleteUploadData {
    val upload = uploads[imageId]?.takeIf { it.ownerId == user.id } ?: throw ApiError(404, "图片不存在")
    uploads.remove(imageId)
    return DeleteUploadData(upload.id, uploadUrl(upload), "deleted")
}

/** The upload an image URL (absolute on this server, or a relative "uploads/…" path) names. */
internal fun StandInStore.uploadForUrl(url: String): UploadRecord? {
    val id = Regex("(?:^|/)uploads/(\\d+)\\.[A-Za-z0-9]+$").find(url.substringBefore('?'))?.groupValues?.get(1)
    return id?.toIntOrNull()?.let { uploads[it] }
}

// ---- wallet ----

private fun StandInStore.frozenAmount(user: UserRecord) =
    money(withdrawOrders.values.filter { it.userId == user.id && it.status in setOf("pending", "approved") }.sumOf { it.amount })

/**
 * balance_amount counts the money held by withdrawals in process (frozen); withdrawable is the
 * spendable part.
 */
fun StandInStore.wallet(user: UserRecord): WalletInfo {
    val frozen = frozenAmount(user)
    return WalletInfo(
        balanceAmount = money(user.balance + frozen),
        withdrawableAmount = money(user.balance),
        frozenAmount = frozen,
        totalIncomeAmount = money(transactions.values.filter { it.userId == user.id && it.transactionType == "task_reward" }.sumOf { it.changeAmount }),
        totalWithdrawAmount = money(withdrawOrders.values.filter { it.userId == user.id && it.status == "paid" }.sumOf { it.amount }),
    )
}

fun StandInStore.walletTransactions(user: UserRecord, page: Int, pageSize: Int): WalletTransactionsResponse {
    checkPage(page, pageSize)
    val list = transactions.values.filter { it.userId == user.id }.sortedByDescending { it.id }
    return WalletTransactionsResponse(
        list.pageOf(page, pageSize).map {
            WalletTransactionData(it.id, it.transactionType, it.bizId, it.changeAmount, it.balanceAfter, it.remark, it.createdAt.text())
        },
        list.size,
    )
}

fun StandInStore.withdrawOrders(user: UserRecord, page: Int, pageSize: Int): WithdrawOrdersResponse {
    checkPage(page, pageSize)
    val list = withdrawOrders.values.filter { it.userId == user.id }.sortedByDescending { it.id }
    return WithdrawOrdersResponse(
        list.pageOf(page, pageSize).map {
            WithdrawOrderData(
                withdrawOrderId = it.id,
                withdrawNo = it.withdrawNo,
                amount = it.amount,
                feeAmount = it.feeAmount,
                actualAmount = it.actualAmount,
                status = it.status,
                failReason = it.failReason,
                reviewedAt = it.reviewedAt?.text(),
                paymentBatchDate = it.paymentBatchDate,
                finishedAt = it.finishedAt?.text(),
                createdAt = it.createdAt.text(),
            )
        },
        list.size,
    )
}

/**
 * The amount leaves the spendable balance at once (a "withdraw" transaction) and is frozen until
 * the withdrawal desk pays or refuses it. Withdrawals beyond the month's free count pay the
 * rule's fee out of the amount.
 */
fun StandInStore.createWithdrawOrder(user: UserRecord, request: WithdrawRequest): WithdrawSubmitData {
    val rule = settings.withdrawRule
    val amount = request.amount
    if (amount <= 0 || !hasAtMostTwoDecimals(amount)) throw ApiError(400, "请输入正确的提现金额")
    if (amount < rule.minAmount) throw ApiError(400, "单笔提现金额不能低于 ¥%.2f".format(rule.minAmount))
    rule.maxAmount?.let { if (amount > it) throw ApiError(400, "单笔提现金额不能超过 ¥%.2f".format(it)) }
    if (request.channel.isBlank()) throw ApiError(400, "请选择提现方式")
    if (request.payeeAccount.isBlank()) throw ApiError(400, "请填写收款账号")
    if (request.payeeName.isBlank()) throw ApiError(400, "请填写收款人姓名")
    val now = now()
    val mine = withdrawOrders.values.filter { it.userId == user.id }
    if (mine.count { it.createdAt.toLocalDate() == now.toLocalDate() } >= rule.dailyLimitCount) {
        throw ApiError(409, "今日提现次数已达上限（${rule.dailyLimitCount} 次）")
    }
    if (amount > user.balance) throw ApiError(400, "可提现余额不足")
    val thisMonth = mine.count { it.createdAt.year == now.year && it.createdAt.month == now.month }
    val fee = when {
        thisMonth < rule.monthlyFreeCount -> 0.0
        rule.feeMode == "percent" -> money(amount * rule.feeValue / 100)
        else -> money(rule.feeValue)
    }
    val actual = money(amount - fee)
    if (actual <= 0) throw ApiError(400, "提现金额不足以支付手续费")
    val id = nextId()
    withdrawOrders[id] = WithdrawOrderRecord(
        id, number("W", id), user.id, amount, fee, actual,
        request.channel.trim(), request.payeeAccount.trim(), request.payeeName.trim(), now,
    )
    user.balance = money(user.balance - amount)
    record(user, "withdraw", id, -amount, "提现申请")
    return WithdrawSubmitData(withdrawOrderId = id, status = "pending", feeAmount = fee, actualAmount = actual)
}

private fun RechargeOrderRecord.data() = RechargeOrderData(id, amount, status, checkoutUrl, paidAt?.text())

fun StandInStore.createRecharge(user: UserRecord, request: RechargeRequest): RechargeOrderData {
    val amount = request.amount
    if (amount <= 0 || !hasAtMostTwoDecimals(amount)) throw ApiError(400, "请输入正确的充值金额")
    if (amount < settings.rechargeMinAmount || amount > settings.rechargeMaxAmount) {
        throw ApiError(400, "充值金额需在 ¥%.2f - ¥%.2f 之间".format(settings.rechargeMinAmount, settings.rechargeMaxAmount))
    }
    val id = nextId()
    val orderNo = number("R", id)
    val now = now()
    val order = RechargeOrderRecord(id, orderNo, user.id, amount, "${settings.checkoutUrlBase}?order_no=$orderNo", now, now.plus(settings.paymentWindow))
    rechargeOrders[id] = order
    return order.data()
}

fun StandInStore.rechargeStatus(user: UserRecord, orderId: Int): RechargeOrderData =
    rechargeOrders[orderId]?.takeIf { it.userId == user.id }?.data() ?: throw ApiError(404, "充值订单不存在")

// ---- app-wide answers ----

/** Highest priority first, then newest. */
fun StandInStore.activeAnnouncements(): AnnouncementResponse {
    val list = settings.announcements.sortedWith(compareByDescending<Announcement> { it.priority }.thenByDescending { it.createdAt.orEmpty() })
    return AnnouncementResponse(list, list.size)
}

fun StandInStore.supportContacts() = SupportContactsResponse(settings.supportContacts.toList())

fun StandInStore.submitFeedback(user: UserRecord, request: UserFeedbackRequest): UserFeedbackData {
    val content = request.content.trim()
    if (content.length < settings.feedbackMinLength) throw ApiError(400, "反馈内容至少 ${settings.feedbackMinLength} 个字")
    if (content.length > settings.feedbackMaxLength) throw ApiError(400, "反馈内容不能超过 ${settings.feedbackMaxLength} 个字")
    val record = FeedbackRecord(nextId(), user.id, content, now())
    feedback[record.id] = record
    return UserFeedbackData(record.id, record.content, record.createdAt.text())
}

/** Compares dotted versions numerically ("1.10.0" > "1.9.2"); missing parts count as 0. */
internal fun compareVersions(a: String, b: String): Int {
    val left = a.split('.', '-', '_').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val right = b.split('.', '-', '_').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(left.size, right.size)) {
        val c = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

fun StandInStore.appVersion(currentVersion: String): AppVersionInfo {
    val current = currentVersion.trim()
    if (current.isEmpty()) throw ApiError(400, "缺少参数 current_version")
    return AppVersionInfo(
        currentVersion = current,
        latestVersion = settings.latestVersion,
        minimumSupportedVersion = settings.minimumSupportedVersion,
        downloadUrl = settings.downloadUrl,
        releaseNotes = settings.releaseNotes,
        updateAvailable = compareVersions(current, settings.latestVersion) < 0,
        forceUpdate = compareVersions(current, settings.minimumSupportedVersion) < 0,
    )
}
