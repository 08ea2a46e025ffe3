/*
 * Declares the app's HTTP contract as a Retrofit interface, turning each suspend call into one
 * request against paths resolved relative to the configured base URL. Calls cover sign-in and
 * registration, the public task list, publishing and paying for tasks, claiming and reviewing
 * sub-tasks, wallet and withdrawals, social relations and image uploads. Every call that needs a
 * signed-in user takes the full Authorization header value from the caller, and every reply is
 * unwrapped into an ApiResponse around a data type. Because the functions are suspend and return
 * the body type directly, Retrofit throws on transport failures and non-2xx statuses instead of
 * returning a response.
 */
package com.solrelix.app.data.network

import com.solrelix.app.data.model.AnnouncementResponse
import com.solrelix.app.data.model.ApiResponse
import com.solrelix.app.data.model.AppVersionInfo
import com.solrelix.app.data.model.AppealSubTaskData
import com.solrelix.app.data.model.AppealSubTaskRequest
import com.solrelix.app.data.model.ChangePasswordRequest
import com.solrelix.app.data.model.ClaimTaskData
import com.solrelix.app.data.model.ClaimerSubTasksResponse
import com.solrelix.app.data.model.CloseTaskRequest
import com.solrelix.app.data.model.CreateTaskData
import com.solrelix.app.data.model.CreateTaskQuoteData
import com.solrelix.app.data.model.CreateTaskRequest
import com.solrelix.app.data.model.DeleteUploadData
import com.solrelix.app.data.model.FavoriteStatusData
import com.solrelix.app.data.model.ImageCaptchaData
import com.solrelix.app.data.model.LoginData
import com.solrelix.app.data.model.LoginRequest
import com.solrelix.app.data.model.PendingReviewResponse
import com.solrelix.app.data.model.PublisherSubTaskRecordsResponse
import com.solrelix.app.data.model.PublisherTaskDetail
import com.solrelix.app.data.model.PublisherTasksResponse
import com.solrelix.app.data.model.RechargeOrderData
import com.solrelix.app.data.model.RechargeRequest
import com.solrelix.app.data.model.RefundRequest
import com.solrelix.app.data.model.RegisterData
import com.solrelix.app.data.model.RegisterRequest
import com.solrelix.app.data.model.ResetPasswordRequest
import com.solrelix.app.data.model.ReviewRejectRequest
import com.solrelix.app.data.model.SendSmsCodeRequest
import com.solrelix.app.data.model.SmsCodeData
import com.solrelix.app.data.model.SmsLoginRequest
import com.solrelix.app.data.model.StatusData
import com.solrelix.app.data.model.SubmitSubTaskRequest
import com.solrelix.app.data.model.SupportContactsResponse
import com.solrelix.app.data.model.TabCountsData
import com.solrelix.app.data.model.TaskDetail
import com.solrelix.app.data.model.TaskSquareResponse
import com.solrelix.app.data.model.UpdateProfileRequest
import com.solrelix.app.data.model.UpdateTaskRequest
import com.solrelix.app.data.model.UploadImageData
import com.solrelix.app.data.model.UserFeedbackData
import com.solrelix.app.data.model.UserFeedbackRequest
import com.solrelix.app.data.model.UserMeData
import com.solrelix.app.data.model.UserPublicProfile
import com.solrelix.app.data.model.UserRelationListResponse
import com.solrelix.app.data.model.WalletInfo
import com.solrelix.app.data.model.WalletTransactionsResponse
import com.solrelix.app.data.model.WithdrawOrdersResponse
import com.solrelix.app.data.model.WithdrawRequest
import com.solrelix.app.data.model.WithdrawRuleData
import com.solrelix.app.data.model.WithdrawSubmitData

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * No implementation is written by hand: Retrofit builds a proxy from these annotations. Kotlin
 * default arguments here are filled in at the call site before the proxy is invoked, so a bare
 * fetchTaskSquare() sends sort_by=weight, page=1 and page_size=12.
 */
interface BountyApi {
    /**
     * Takes no Authorization header, so it can be called before any sign-in step.
     */
    @GET("api/v1/auth/image-captcha")
    suspend fun fetchImageCaptcha(): ApiResponse<ImageCaptchaData>

    /**
     * The app passes its own version string as current_version, and the server decides what
     * AppVersionInfo to return for it.
     */
    @GET("api/v1/app/version")
    suspend fun fetchAppVersion(
        @Query("current_version") currentVersion: String
    ): ApiResponse<AppVersionInfo>

    /**
     * Returns SmsCodeData; the same request type serves whichever code-based flow the caller is
     * driving, such as loginWithSmsCode or a reset.
     */
    @POST("api/v1/auth/sms-code")
    suspend fun sendSmsCode(@Body body: SendSmsCodeRequest): ApiResponse<SmsCodeData>

    @POST("api/v1/auth/login")
    suspend fun login(@Body body: LoginRequest): ApiResponse<LoginData>

    /**
     * Both login variants return the same LoginData, so callers can handle the result the same way
     * whichever method was used.
     */
    @POST("api/v1/auth/login/code")
    suspend fun loginWithSmsCode(@Body body: SmsLoginRequest): ApiResponse<LoginData>

    @POST("api/v1/auth/register")
    suspend fun register(@Body body: RegisterRequest): ApiResponse<RegisterData>

    @POST("api/v1/auth/password/reset")
    suspend fun resetPassword(@Body body: ResetPasswordRequest): ApiResponse<StatusData>

    /**
     * Unlike the nullable headers further down, this header is required, so logout can only be
     * called with a token value in hand.
     */
    @POST("api/v1/auth/logout")
    suspend fun logout(@Header("Authorization") authorization: String): ApiResponse<StatusData>

    @GET("api/v1/tasks/square")
    suspend fun fetchTaskSquare(
        @Header("Authorization") authorization: String? = null,
        @Query("keyword") keyword: String? = null,
        @Query("sort_by") sortBy: String = "weight",
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 12
    ): ApiResponse<TaskSquareResponse>

    /**
     * The optional header lets one endpoint serve guests and signed-in users. taskId fills the
     * {taskId} segment, so fetchTaskDetail(taskId = 7) requests api/v1/tasks/7.
     */
    @GET("api/v1/tasks/{taskId}")
    suspend fun fetchTaskDetail(
        @Header("Authorization") authorization: String? = null,
        @Path("taskId") taskId: Int
    ): ApiResponse<TaskDetail>

    /**
     * Returns the same TaskSquareResponse type as the public list, so one list renderer can show
     * both feeds.
     */
    @GET("api/v1/tasks/favorites")
    suspend fun fetchFavoriteTasks(
        @Header("Authorization") authorization: String,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 12
    ): ApiResponse<TaskSquareResponse>

    /**
     * favoriteTask and unfavoriteTask share one URL and differ only in the HTTP verb; both return
     * FavoriteStatusData for updating the toggle.
     */
    @POST("api/v1/tasks/{taskId}/favorite")
    suspend fun favoriteTask(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: Int
    ): ApiResponse<FavoriteStatusData>

    @DELETE("api/v1/tasks/{taskId}/favorite")
    suspend fun unfavoriteTask(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: Int
    ): ApiResponse<FavoriteStatusData>

    /**
     * Takes the same CreateTaskRequest body as createTask, so a filled-in form can be priced here
     * and then sent unchanged to create it.
     */
    @POST("api/v1/tasks/quote")
    suspend fun quoteTask(
        @Header("Authorization") authorization: String,
        @Body body: CreateTaskRequest
    ): ApiResponse<CreateTaskQuoteData>

    @POST("api/v1/tasks")
    suspend fun createTask(
        @Header("Authorization") authorization: String,
        @Body body: CreateTaskRequest
    ): ApiResponse<CreateTaskData>

    /**
     * Checkout, payment status, payPublisherTask and createTask all return CreateTaskData, so
     * callers can read payment progress from one shape.
     */
    @POST("api/v1/payments/zpay/publisher/tasks/{taskId}/checkout")
    suspend fun createZpayCheckout(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: Int
    ): ApiResponse<CreateTaskData>

    /**
     * A GET keyed by the same taskId as the checkout call; it only reads status and creates
     * nothing.
     */
    @GET("api/v1/payments/zpay/publisher/tasks/{taskId}/status")
    suspend fun fetchZpayPaymentStatus(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: Int
    ): ApiResponse<CreateTaskData>

    /**
     * Creates a wallet top-up order; its status is read later through fetchRechargeStatus.
     */
    @POST("api/v1/payments/zpay/recharges")
    suspend fun createRecharge(
        @Header("Authorization") authorization: String,
        @Body body: RechargeRequest
    ): ApiResponse<RechargeOrderData>

    /**
     * rechargeOrderId is an Int path segment, so a top-up order is looked up by its numeric id.
     */
    @GET("api/v1/payments/zpay/recharges/{rechargeOrderId}/status")
    suspend fun fetchRechargeStatus(
        @Header("Authorization") authorization: String,
        @Path("rechargeOrderId") rechargeOrderId: Int
    ): ApiResponse<RechargeOrderData>

    @GET("api/v1/me/tab-counts")
    suspend fun fetchTabCounts(
        @Header("Authorization") authorization: String
    ): ApiResponse<TabCountsData>

    /**
     * Public endpoint with no header parameter at all, unlike fetchSupportContacts, which needs a
     * token.
     */
    @GET("api/v1/announcements/active")
    suspend fun fetchActiveAnnouncements(): ApiResponse<AnnouncementResponse>

    @GET("api/v1/users/support-contacts")
    suspend fun fetchSupportContacts(
        @Header("Authorization") authorization: String
    ): ApiResponse<SupportContactsResponse>

    @GET("api/v1/users/me")
    suspend fun fetchMe(@Header("Authorization") authorization: String): ApiResponse<UserMeData>

    @POST("api/v1/users/feedback")
    suspend fun submitFeedback(
        @Header("Authorization") authorization: String,
        @Body body: UserFeedbackRequest
    ): ApiResponse<UserFeedbackData>

    @POST("api/v1/users/me/password")
    suspend fun changePassword(
        @Header("Authorization") authorization: String,
        @Body body: ChangePasswordRequest
    ): ApiResponse<StatusData>

    /**
     * PATCH on the same path that fetchMe reads; the reply is a full UserMeData, so the caller can
     * replace its cached profile instead of merging fields.
     */
    @PATCH("api/v1/users/me")
    suspend fun updateProfile(
        @Header("Authorization") authorization: String,
        @Body body: UpdateProfileRequest
    ): ApiResponse<UserMeData>

    /**
     * keyword is non-null here, so a search always sends a keyword query; the header stays
     * optional and is dropped for guests.
     */
    @GET("api/v1/users/search")
    suspend fun searchUsers(
        @Header("Authorization") authorization: String? = null,
        @Query("keyword") keyword: String,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<UserRelationListResponse>

    /**
     * fetchUserProfile, followUser and unfollowUser all return UserPublicProfile, so a follow
     * toggle can redraw the profile from its own reply.
     */
    @GET("api/v1/users/{userId}/profile")
    suspend fun fetchUserProfile(
        @Header("Authorization") authorization: String? = null,
        @Path("userId") userId: Int
    ): ApiResponse<UserPublicProfile>

    /**
     * Following and followers share the same paging defaults of page 1 and 20 items, while the
     * task lists use 12.
     */
    @GET("api/v1/users/{userId}/following")
    suspend fun fetchUserFollowing(
        @Header("Authorization") authorization: String? = null,
        @Path("userId") userId: Int,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<UserRelationListResponse>

    @GET("api/v1/users/{userId}/followers")
    suspend fun fetchUserFollowers(
        @Header("Authorization") authorization: String? = null,
        @Path("userId") userId: Int,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<UserRelationListResponse>

    @POST("api/v1/users/{userId}/follow")
    suspend fun followUser(
        @Header("Authorization") authorization: String,
        @Path("userId") userId: Int
    ): ApiResponse<UserPublicProfile>

    @DELETE("api/v1/users/{userId}/follow")
    suspend fun unfollowUser(
        @Header("Authorization") authorization: String,
        @Path("userId") userId: Int
    ): ApiResponse<UserPublicProfile>

    @GET("api/v1/users/{userId}/tasks")
    suspend fun fetchUserTasks(
        @Header("Authorization") authorization: String? = null,
        @Path("userId") userId: Int,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 12
    ): ApiResponse<TaskSquareResponse>

    /**
     * Wallet balance and transaction history are separate calls; the history call uses a larger
     * default page of 100 items.
     */
    @GET("api/v1/wallet/me")
    suspend fun fetchWallet(
        @Header("Authorization") authorization: String
    ): ApiResponse<WalletInfo>

    @GET("api/v1/wallet/transactions")
    suspend fun fetchWalletTransactions(
        @Header("Authorization") authorization: String,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 100
    ): ApiResponse<WalletTransactionsResponse>

    /**
     * No header is sent, so the current withdrawal rule can be read before the user signs in.
     */
    @GET("api/v1/withdraw/rules/current")
    suspend fun fetchWithdrawRule(): ApiResponse<WithdrawRuleData>

    @GET("api/v1/withdraw/orders")
    suspend fun fetchWithdrawOrders(
        @Header("Authorization") authorization: String,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<WithdrawOrdersResponse>

    /**
     * Same path as fetchWithdrawOrders; POST submits a new order and GET lists existing ones.
     */
    @POST("api/v1/withdraw/orders")
    suspend fun createWithdrawOrder(
        @Header("Authorization") authorization: String,
        @Body body: WithdrawRequest
    ): ApiResponse<WithdrawSubmitData>

    /**
     * status and keyword are dropped when null, so fetchClaimerSubTasks(auth) returns sub-tasks of
     * every status, page 1 with 12 items.
     */
    @GET("api/v1/claimer/sub-tasks")
    suspend fun fetchClaimerSubTasks(
        @Header("Authorization") authorization: String,
        @Query("status") status: String? = null,
        @Query("keyword") keyword: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 12
    ): ApiResponse<ClaimerSubTasksResponse>

    /**
     * tab is non-null and always sent, so the caller must choose a publisher tab; keyword is
     * optional.
     */
    @GET("api/v1/publisher/tasks")
    suspend fun fetchPublisherTasks(
        @Header("Authorization") authorization: String,
        @Query("tab") tab: String,
        @Query("keyword") keyword: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 12
    ): ApiResponse<PublisherTasksResponse>

    @GET("api/v1/publisher/tasks/{taskId}")
    suspend fun fetchPublisherTaskDetail(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: Int
    ): ApiResponse<PublisherTaskDetail>

    /**
     * PATCH on the same path that fetchPublisherTaskDetail reads, returning the updated
     * PublisherTaskDetail.
     */
    @PATCH("api/v1/publisher/tasks/{taskId}")
    suspend fun updatePublisherTask(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: Int,
        @Body body: UpdateTaskRequest
    ): ApiResponse<PublisherTaskDetail>

    @GET("api/v1/publisher/sub-tasks/pending-review")
    suspend fun fetchPendingReviews(
        @Header("Authorization") authorization: String,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 12
    ): ApiResponse<PendingReviewResponse>

    /**
     * Has no paging parameters, unlike the other lists; a null status leaves the filter off
     * entirely.
     */
    @GET("api/v1/publisher/tasks/{taskId}/sub-tasks")
    suspend fun fetchPublisherSubTaskRecords(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: Int,
        @Query("status") status: String? = null
    ): ApiResponse<PublisherSubTaskRecordsResponse>

    /**
     * Claiming acts on a task id, but the later claimer calls below act on sub-task ids, a
     * separate id space in separate path segments.
     */
    @POST("api/v1/tasks/{taskId}/claim")
    suspend fun claimTask(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: Int
    ): ApiResponse<ClaimTaskData>

    /**
     * Sub-task actions split by role: claimer paths submit, cancel, confirm-reject and appeal,
     * while publisher paths approve and reject.
     */
    @POST("api/v1/claimer/sub-tasks/{subTaskId}/submit")
    suspend fun submitSubTask(
        @Header("Authorization") authorization: String,
        @Path("subTaskId") subTaskId: Int,
        @Body body: SubmitSubTaskRequest
    ): ApiResponse<StatusData>

    @POST("api/v1/claimer/sub-tasks/{subTaskId}/cancel")
    suspend fun cancelSubTask(
        @Header("Authorization") authorization: String,
        @Path("subTaskId") subTaskId: Int
    ): ApiResponse<StatusData>

    /**
     * Posts no body; only the subTaskId in the path says which rejection is being accepted.
     */
    @POST("api/v1/claimer/sub-tasks/{subTaskId}/confirm-reject")
    suspend fun confirmReject(
        @Header("Authorization") authorization: String,
        @Path("subTaskId") subTaskId: Int
    ): ApiResponse<StatusData>

    /**
     * Only appeal returns its own AppealSubTaskData; the other claimer actions return StatusData.
     */
    @POST("api/v1/claimer/sub-tasks/{subTaskId}/appeal")
    suspend fun appealSubTask(
        @Header("Authorization") authorization: String,
        @Path("subTaskId") subTaskId: Int,
        @Body body: AppealSubTaskRequest
    ): ApiResponse<AppealSubTaskData>

    @POST("api/v1/publisher/sub-tasks/{subTaskId}/approve")
    suspend fun approveSubTask(
        @Header("Authorization") authorization: String,
        @Path("subTaskId") subTaskId: Int
    ): ApiResponse<StatusData>

    /**
     * Reject needs a ReviewRejectRequest body while approve sends none, so only a rejection
     * carries extra data.
     */
    @POST("api/v1/publisher/sub-tasks/{subTaskId}/reject")
    suspend fun rejectSubTask(
        @Header("Authorization") authorization: String,
        @Path("subTaskId") subTaskId: Int,
        @Body body: ReviewRejectRequest
    ): ApiResponse<StatusData>

    /**
     * Closing posts a CloseTaskRequest body, while deletePublisherTask below is a bare DELETE on
     * the task path.
     */
    @POST("api/v1/publisher/tasks/{taskId}/close")
    suspend fun closePublisherTask(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: Int,
        @Body body: CloseTaskRequest
    ): ApiResponse<StatusData>

    @DELETE("api/v1/publisher/tasks/{taskId}")
    suspend fun deletePublisherTask(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: Int
    ): ApiResponse<StatusData>

    /**
     * Posts no body; the task id alone selects what is paid, and the reply is the same
     * CreateTaskData as the checkout call.
     */
    @POST("api/v1/publisher/tasks/{taskId}/pay")
    suspend fun payPublisherTask(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: Int
    ): ApiResponse<CreateTaskData>

    /**
     * Returns only StatusData, so the caller must refetch the task to see its new state.
     */
    @POST("api/v1/publisher/tasks/{taskId}/cancel-payment")
    suspend fun cancelPendingPaymentTask(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: Int
    ): ApiResponse<StatusData>

    /**
     * Refund carries a RefundRequest body, unlike cancelPendingPaymentTask, which sends only the
     * path id.
     */
    @POST("api/v1/publisher/tasks/{taskId}/refund")
    suspend fun refundPublisherTask(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: Int,
        @Body body: RefundRequest
    ): ApiResponse<StatusData>

    @Multipart
    @POST("api/v1/uploads/images")
    suspend fun uploadImage(
        @Header("Authorization") authorization: String,
        @Part file: MultipartBody.Part
    ): ApiResponse<UploadImageData>

    /**
     * Images are deleted by the numeric imageId in the path, and the reply is a DeleteUploadData
     * rather than StatusData.
     */
    @DELETE("api/v1/uploads/images/{imageId}")
    suspend fun deleteImage(
        @Header("Authorization") authorization: String,
        @Path("imageId") imageId: Int
    ): ApiResponse<DeleteUploadData>
}
