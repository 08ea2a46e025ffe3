package com.solrelix.app.data.repo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.solrelix.app.BuildConfig
import com.solrelix.app.data.model.ApiResponse
import com.solrelix.app.data.model.UploadImageData
import com.solrelix.app.data.network.BountyApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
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

    /**
     * Reads the picked image at [uri], scales it to at most [MAX_IMAGE_DIMENSION] pixels a side,
     * compresses it to JPEG and uploads it as the multipart part "file". A source over
     * [MAX_SOURCE_IMAGE_BYTES], an unreadable one, or one still over [MAX_UPLOAD_IMAGE_BYTES] after
     * compression throws [ImageReadException].
     */
    suspend fun uploadImage(context: Context, authorization: String, uri: String): UploadImageData {
        val bytes = withContext(Dispatchers.IO) { compressImage(context, Uri.parse(uri)) }
        val part = MultipartBody.Part.createFormData(
            "file",
            "image.jpg",
            bytes.toRequestBody("image/jpeg".toMediaType()),
        )
        return request { uploadImage(authorization, part) }
    }

    private fun compressImage(context: Context, uri: Uri): ByteArray {
        val source = runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()?.use { input ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                buffer.write(chunk, 0, read)
                if (buffer.size() > MAX_SOURCE_IMAGE_BYTES) throw ImageReadException("图片不能超过 50MB")
            }
            buffer.toByteArray()
        } ?: throw ImageReadException("无法读取所选图片")
        val decoded = BitmapFactory.decodeByteArray(source, 0, source.size)
            ?: throw ImageReadException("无法识别所选图片")
        val scale = MAX_IMAGE_DIMENSION.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            decoded
        }
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
        if (output.size() > MAX_UPLOAD_IMAGE_BYTES) throw ImageReadException("图片压缩后仍超过 5MB")
        return output.toByteArray()
    }
}
