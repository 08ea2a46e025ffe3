package com.solrelix.app.data.repo

import com.solrelix.app.BuildConfig
import com.solrelix.app.data.model.ApiResponse
import com.solrelix.app.data.network.BountyApi
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

private const val JPEG_QUALITY = 80
private const val MAX_IMAGE_DIMENSION = 1600
/**
 * Source files may be up to 50 MiB, and uploads are capped at 5 MiB.
 */
private const val MAX_SOURCE_IMAGE_BYTES = 50L * 1024L * 1024L
private const val MAX_UPLOAD_IMAGE_BYTES = 5 * 1024 * 1024

/**
 * The envelope code of a successful call; any other code carries the server's message.
 */
const val API_SUCCESS_CODE = 0

/**
 * The JVM system property that points a run at another server than BuildConfig.BASE_URL.
 */
const val BASE_URL_PROPERTY = "solrelix.baseUrl"

/**
 * The API base URL with a trailing slash: the [BASE_URL_PROPERTY] setting when a run gives one,
 * else BuildConfig.BASE_URL.
 */
internal fun apiBaseUrl(): String =
    (System.getProperty(BASE_URL_PROPERTY) ?: BuildConfig.BASE_URL).let { if (it.endsWith("/")) it else "$it/" }

/**
 * A call that reached the server and was refused: [message] is the server's, [code] the envelope's
 * code (401 means the session is no longer accepted).
 */
class ApiException(val code: Int, message: String) : Exception(message)

/**
 * Talks to the backend through [BountyApi]: every call's envelope is unwrapped, so callers get the
 * data or an exception ([ApiException] for a refusal, [IOException] when the server cannot be
 * reached).
 */
class BountyRepository(baseUrl: String = apiBaseUrl()) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    val api: BountyApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build(),
        )
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(BountyApi::class.java)

    /**
     * Runs [block] and returns its data; a code other than [API_SUCCESS_CODE], or a success without
     * data, throws [ApiException] with the server's message.
     */
    suspend fun <T> request(block: suspend BountyApi.() -> ApiResponse<T>): T {
        val response = api.block()
        if (response.code != API_SUCCESS_CODE) throw ApiException(response.code, response.message)
        return response.data ?: throw ApiException(response.code, response.message)
    }
}
