// A stand-in for the task-bounty backend, for tests and the start command: the JDK's own HTTP
// server answering every endpoint of BountyApi from the in-memory StandInStore. Each answer is
// HTTP 200 with the ApiResponse envelope {code, message, data} (code 0 = success); the only other
// things served are the uploaded images, at GET /uploads/<id>.<ext>.
package com.solrelix.stub

import com.solrelix.app.data.model.AppealSubTaskRequest
import com.solrelix.app.data.model.ChangePasswordRequest
import com.solrelix.app.data.model.CloseTaskRequest
import com.solrelix.app.data.model.CreateTaskRequest
import com.solrelix.app.data.model.LoginRequest
import com.solrelix.app.data.model.RechargeRequest
import com.solrelix.app.data.model.RefundRequest
import com.solrelix.app.data.model.RegisterRequest
import com.solrelix.app.data.model.ResetPasswordRequest
import com.solrelix.app.data.model.ReviewRejectRequest
import com.solrelix.app.data.model.SendSmsCodeRequest
import com.solrelix.app.data.model.SmsLoginRequest
import com.solrelix.app.data.model.SubmitSubTaskRequest
import com.solrelix.app.data.model.UpdateProfileRequest
import com.solrelix.app.data.model.UpdateTaskRequest
import com.solrelix.app.data.model.UserFeedbackRequest
import com.solrelix.app.data.model.WithdrawRequest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal val standInJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** One request as a route handler sees it. */
internal class Call(
    private val store: StandInStore,
    val pathParams: Map<String, Int>,
    private val query: Map<String, String>,
    val authorization: String?,
    val contentType: String?,
    val body: ByteArray,
) {
    val token: String? = authorization?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

    /** The signed-in caller; 401 when the Authorization value is missing, unknown or logged out. */
    fun user(): UserRecord = optionalUser() ?: throw ApiError(401, "登录已失效，请重新登录")

    /** The caller when the Authorization value names a live session, else anonymous (null). */
    fun optionalUser(): UserRecord? = token?.let { store.sessions[it] }?.let { store.users[it] }

    fun path(name: String): Int = pathParams.getValue(name)

    fun text(name: String): String? = query[name]

    fun requiredText(name: String): String = query[name] ?: throw ApiError(400, "缺少参数 $name")

    fun int(name: String, default: Int): Int {
        val raw = query[name] ?: return default
        return raw.trim().toIntOrNull() ?: throw ApiError(400, "参数 $name 无效")
    }

    inline fun <reified T> body(): T {
        val text = body.toString(Charsets.UTF_8)
        if (text.isBlank()) throw ApiError(400, "请求体不能为空")
        return try {
            standInJson.decodeFromString(serializer<T>(), text)
        } catch (e: SerializationException) {
            throw ApiError(400, "请求参数格式错误")
        } catch (e: IllegalArgumentException) {
            throw ApiError(400, "请求参数格式错误")
        }
    }

    /** A top-level string field of the JSON body that the request model does not declare. */
    fun extraField(name: String): String? = runCatching {
        (standInJson.parseToJsonElement(body.toString(Charsets.UTF_8)).jsonObject[name] as? JsonPrimitive)?.contentOrNull
    }.getOrNull()

    /** The bytes and declared type of the multipart part named "file". */
    fun filePart(): Pair<ByteArray, String?> {
        val type = contentType.orEmpty()
        if (!type.startsWith("multipart/form-data", ignoreCase = true)) throw ApiError(400, "请使用 multipart/form-data 上传图片")
        val boundary = type.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
            ?.substringAfter('=')?.trim('"') ?: throw ApiError(400, "上传请求缺少 boundary")
        val part = parseMultipart(body, boundary).firstOrNull { it.name == "file" } ?: throw ApiError(400, "请选择要上传的图片")
        return part.content to part.contentType
    }
}

internal class MultipartPart(val name: String?, val fileName: String?, val contentType: String?, val content: ByteArray)

private fun ByteArray.indexOf(pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..size - pattern.size) {
        for (j in pattern.indices) if (this[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

/** Splits a multipart/form-data body at its boundary into parts with their headers read. */
internal fun parseMultipart(body: ByteArray, boundary: String): List<MultipartPart> {
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
    val parts = mutableListOf<MultipartPart>()
    var at = body.indexOf(delimiter, 0)
    while (at >= 0) {
        var start = at + delimiter.size
        if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
        if (start + 1 < body.size && body[start] == '\r'.code.toByte() && body[start + 1] == '\n'.code.toByte()) start += 2
        val next = body.indexOf(delimiter, start)
        if (next < 0) break
        var end = next
        if (end - 2 >= start && body[end - 2] == '\r'.code.toByte() && body[end - 1] == '\n'.code.toByte()) end -= 2
        val split = body.indexOf(headerEnd, start)
        if (split in start until end + 1) {
            val headers = String(body, start, split - start, Charsets.UTF_8).split("\r\n")
            fun header(name: String) = headers.firstOrNull { it.startsWith("$name:", ignoreCase = true) }?.substringAfter(':')?.trim()
            val disposition = header("Content-Disposition").orEmpty()
            fun attribute(name: String) = Regex("(?:^|;)\\s*$name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                ?: Regex("(?:^|;)\\s*$name=([^;\\s]+)").find(disposition)?.groupValues?.get(1)
            val contentStart = split + headerEnd.size
            parts += MultipartPart(
                attribute("name"),
                attribute("filename"),
                header("Content-Type"),
                if (contentStart <= end) body.copyOfRange(contentStart, end) else ByteArray(0),
            )
        }
        at = next
    }
    return parts
}

private class Route(val method: String, val segments: List<String>, val handler: (Call) -> JsonElement)

/**
 * The stand-in server. [store] holds every record and [settings] (= store.settings) every rule
 * value; both are public so tests can read and change them (under synchronized(store)).
 */
class StandInServer(val store: StandInStore = StandInStore()) {
    val settings: StandInSettings get() = store.settings

    /** "mobile:scene" → the last SMS code the stand-in's gateway sent there. */
    val sentSmsCodes: Map<String, String> get() = synchronized(store) { store.sentSmsCodes }

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** "http://127.0.0.1:PORT/" once started. */
    val baseUrl: String get() = store.baseUrl

    private val routes = mutableListOf<Route>()

    private inline fun <reified T> ok(value: T): JsonElement = standInJson.encodeToJsonElement(value)

    private fun route(method: String, path: String, handler: (Call) -> JsonElement) {
        routes += Route(method, path.split('/'), handler)
    }

    init {
        val s = store
        route("GET", "api/v1/auth/image-captcha") { ok(s.imageCaptcha()) }
        route("GET", "api/v1/app/version") { ok(s.appVersion(it.requiredText("current_version"))) }
        route("POST", "api/v1/auth/sms-code") { ok(s.sendSmsCode(it.body<SendSmsCodeRequest>())) }
        route("POST", "api/v1/auth/login") { ok(s.login(it.body<LoginRequest>())) }
        route("POST", "api/v1/auth/login/code") { ok(s.loginWithSmsCode(it.body<SmsLoginRequest>())) }
        route("POST", "api/v1/auth/register") { ok(s.register(it.body<RegisterRequest>())) }
        route("POST", "api/v1/auth/password/reset") { ok(s.resetPassword(it.body<ResetPasswordRequest>())) }
        route("POST", "api/v1/auth/logout") { it.user(); ok(s.logout(it.token!!)) }
        route("GET", "api/v1/tasks/square") {
            ok(s.taskSquare(it.optionalUser(), it.text("keyword"), it.text("sort_by") ?: "weight", it.int("page", 1), it.int("page_size", 12)))
        }
        route("GET", "api/v1/tasks/favorites") { ok(s.favoriteTasks(it.user(), it.int("page", 1), it.int("page_size", 12))) }
        route("POST", "api/v1/tasks/quote") { ok(s.quoteTask(it.user(), it.body<CreateTaskRequest>())) }
        route("POST", "api/v1/tasks") { ok(s.createTask(it.user(), it.body<CreateTaskRequest>(), it.extraField("payment_method"))) }
        route("GET", "api/v1/tasks/{taskId}") { ok(s.taskDetail(it.optionalUser(), it.path("taskId"))) }
        route("POST", "api/v1/tasks/{taskId}/favorite") { ok(s.favoriteTask(it.user(), it.path("taskId"), true)) }
        route("DELETE", "api/v1/tasks/{taskId}/favorite") { ok(s.favoriteTask(it.user(), it.path("taskId"), false)) }
        route("POST", "api/v1/tasks/{taskId}/claim") { ok(s.claimTask(it.user(), it.path("taskId"))) }
        route("POST", "api/v1/payments/zpay/publisher/tasks/{taskId}/checkout") { ok(s.checkoutTask(it.user(), it.path("taskId"))) }
        route("GET", "api/v1/payments/zpay/publisher/tasks/{taskId}/status") { ok(s.taskPaymentStatus(it.user(), it.path("taskId"))) }
        route("POST", "api/v1/payments/zpay/recharges") { ok(s.createRecharge(it.user(), it.body<RechargeRequest>())) }
        route("GET", "api/v1/payments/zpay/recharges/{rechargeOrderId}/status") { ok(s.rechargeStatus(it.user(), it.path("rechargeOrderId"))) }
        route("GET", "api/v1/me/tab-counts") { ok(s.tabCounts(it.user())) }
        route("GET", "api/v1/announcements/active") { ok(s.activeAnnouncements()) }
        route("GET", "api/v1/users/support-contacts") { it.user(); ok(s.supportContacts()) }
        route("GET", "api/v1/users/me") { ok(s.me(it.user())) }
        route("PATCH", "api/v1/users/me") { ok(s.updateProfile(it.user(), it.body<UpdateProfileRequest>())) }
        route("POST", "api/v1/users/feedback") { ok(s.submitFeedback(it.user(), it.body<UserFeedbackRequest>())) }
        route("POST", "api/v1/users/me/password") { ok(s.changePassword(it.user(), it.body<ChangePasswordRequest>())) }
        route("GET", "api/v1/users/search") {
            ok(s.searchUsers(it.optionalUser(), it.requiredText("keyword"), it.int("page", 1), it.int("page_size", 20)))
        }
        route("GET", "api/v1/users/{userId}/profile") { ok(s.userProfile(it.optionalUser(), it.path("userId"))) }
        route("GET", "api/v1/users/{userId}/following") {
            ok(s.following(it.optionalUser(), it.path("userId"), it.int("page", 1), it.int("page_size", 20)))
        }
        route("GET", "api/v1/users/{userId}/followers") {
            ok(s.followers(it.optionalUser(), it.path("userId"), it.int("page", 1), it.int("page_size", 20)))
        }
        route("POST", "api/v1/users/{userId}/follow") { ok(s.follow(it.user(), it.path("userId"), true)) }
        route("DELETE", "api/v1/users/{userId}/follow") { ok(s.follow(it.user(), it.path("userId"), false)) }
        route("GET", "api/v1/users/{userId}/tasks") {
            ok(s.userTasks(it.optionalUser(), it.path("userId"), it.int("page", 1), it.int("page_size", 12)))
        }
        route("GET", "api/v1/wallet/me") { ok(s.wallet(it.user())) }
        route("GET", "api/v1/wallet/transactions") { ok(s.walletTransactions(it.user(), it.int("page", 1), it.int("page_size", 100))) }
        route("GET", "api/v1/withdraw/rules/current") { ok(s.settings.withdrawRule) }
        route("GET", "api/v1/withdraw/orders") { ok(s.withdrawOrders(it.user(), it.int("page", 1), it.int("page_size", 20))) }
        route("POST", "api/v1/withdraw/orders") { ok(s.createWithdrawOrder(it.user(), it.body<WithdrawRequest>())) }
        route("GET", "api/v1/claimer/sub-tasks") {
            ok(s.claimerSubTasks(it.user(), it.text("status"), it.text("keyword"), it.int("page", 1), it.int("page_size", 12)))
        }
        route("POST", "api/v1/claimer/sub-tasks/{subTaskId}/submit") { ok(s.submitSubTask(it.user(), it.path("subTaskId"), it.body<SubmitSubTaskRequest>())) }
        route("POST", "api/v1/claimer/sub-tasks/{subTaskId}/cancel") { ok(s.cancelSubTask(it.user(), it.path("subTaskId"))) }
        route("POST", "api/v1/claimer/sub-tasks/{subTaskId}/confirm-reject") { ok(s.confirmReject(it.user(), it.path("subTaskId"))) }
        route("POST", "api/v1/claimer/sub-tasks/{subTaskId}/appeal") { ok(s.appealSubTask(it.user(), it.path("subTaskId"), it.body<AppealSubTaskRequest>())) }
        route("GET", "api/v1/publisher/tasks") {
            ok(s.publisherTasks(it.user(), it.requiredText("tab"), it.text("keyword"), it.int("page", 1), it.int("page_size", 12)))
        }
        route("GET", "api/v1/publisher/tasks/{taskId}") { ok(s.publisherTaskDetail(it.user(), it.path("taskId"))) }
        route("PATCH", "api/v1/publisher/tasks/{taskId}") { ok(s.updateTask(it.user(), it.path("taskId"), it.body<UpdateTaskRequest>())) }
        route("DELETE", "api/v1/publisher/tasks/{taskId}") { ok(s.deleteTask(it.user(), it.path("taskId"))) }
        route("GET", "api/v1/publisher/tasks/{taskId}/sub-tasks") { ok(s.publisherSubTaskRecords(it.user(), it.path("taskId"), it.text("status"))) }
        route("POST", "api/v1/publisher/tasks/{taskId}/close") { ok(s.closeTask(it.user(), it.path("taskId"), it.body<CloseTaskRequest>())) }
        route("POST", "api/v1/publisher/tasks/{taskId}/pay") { ok(s.payTask(it.user(), it.path("taskId"))) }
        route("POST", "api/v1/publisher/tasks/{taskId}/cancel-payment") { ok(s.cancelPendingPayment(it.user(), it.path("taskId"))) }
        route("POST", "api/v1/publisher/tasks/{taskId}/refund") { ok(s.refundTask(it.user(), it.path("taskId"), it.body<RefundRequest>())) }
        route("GET", "api/v1/publisher/sub-tasks/pending-review") { ok(s.pendingReviews(it.user(), it.int("page", 1), it.int("page_size", 12))) }
        route("POST", "api/v1/publisher/sub-tasks/{subTaskId}/approve") { ok(s.approveSubTask(it.user(), it.path("subTaskId"))) }
        route("POST", "api/v1/publisher/sub-tasks/{subTaskId}/reject") { ok(s.rejectSubTask(it.user(), it.path("subTaskId"), it.body<ReviewRejectRequest>())) }
        route("POST", "api/v1/uploads/images") {
            val user = it.user()
            val (bytes, type) = it.filePart()
            ok(s.upload(user, bytes, type))
        }
        route("DELETE", "api/v1/uploads/images/{imageId}") { ok(s.deleteUpload(it.user(), it.path("imageId"))) }
    }

    /** Starts listening on 127.0.0.1:[port] (0 = any free port). */
    fun start(port: Int = 0): StandInServer {
        check(server == null) { "already started" }
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val pool = Executors.newCachedThreadPool { runnable -> Thread(runnable, "stand-in-http").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange ->
            try {
                // One connection a request, closed after the answer: calls on kept-alive connections
                // of the JDK server were slow to answer (the tests ran about half as fast).
                exchange.responseHeaders.set("Connection", "close")
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        synchronized(store) { store.baseUrl = "http://127.0.0.1:${http.address.port}/" }
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.rawPath.trimStart('/')
        if (method == "GET" && path.startsWith("uploads/")) return serveUpload(exchange, path)
        val body = exchange.requestBody.readAllBytes()
        val envelope = try {
            val data = synchronized(store) {
                store.sync()
                dispatch(exchange, method, path, body)
            }
            envelope(0, "ok", data)
        } catch (e: ApiError) {
            envelope(e.code, e.message, JsonNull)
        } catch (e: Exception) {
            e.printStackTrace()
            envelope(500, "服务器内部错误", JsonNull)
        }
        val bytes = envelope.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun envelope(code: Int, message: String, data: JsonElement) = buildJsonObject {
        put("code", JsonPrimitive(code))
        put("message", JsonPrimitive(message))
        put("data", data)
    }

    private fun dispatch(exchange: HttpExchange, method: String, path: String, body: ByteArray): JsonElement {
        val segments = path.split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
        var pathMatched = false
        for (route in routes) {
            val params = match(route.segments, segments) ?: continue
            pathMatched = true
            if (route.method != method) continue
            val call = Call(
                store,
                params,
                parseQuery(exchange.requestURI.rawQuery),
                exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestHeaders.getFirst("Content-Type"),
                body,
            )
            return route.handler(call)
        }
        throw if (pathMatched) ApiError(405, "不支持的请求方法") else ApiError(404, "接口不存在")
    }

    /** Path parameters are whole numbers, so "tasks/square" never matches "tasks/{taskId}". */
    private fun match(pattern: List<String>, segments: List<String>): Map<String, Int>? {
        if (pattern.size != segments.size) return null
        val params = HashMap<String, Int>()
        for (i in pattern.indices) {
            val p = pattern[i]
            if (p.startsWith("{")) {
                params[p.trim('{', '}')] = segments[i].toIntOrNull() ?: return null
            } else if (p != segments[i]) {
                return null
            }
        }
        return params
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
        }

    private fun serveUpload(exchange: HttpExchange, path: String) {
        val upload = synchronized(store) {
            store.sync()
            Regex("uploads/(\\d+)\\.[A-Za-z0-9]+").matchEntire(path)?.groupValues?.get(1)?.toIntOrNull()
                ?.let { store.uploads[it] }?.takeIf { it.path == path }
        }
        if (upload == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.set("Content-Type", upload.contentType)
        exchange.sendResponseHeaders(200, upload.bytes.size.toLong())
        exchange.responseBody.write(upload.bytes)
    }

    companion object {
        /** Starts the stand-in on the port given as the first argument (default 8080) and prints its base URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer().start(args.firstOrNull()?.toInt() ?: 8080)
            println("Stand-in backend listening at ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
