package com.solrelix.app.testing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.solrelix.app.MainActivity
import com.solrelix.app.data.model.LoginData
import com.solrelix.app.data.model.LoginRequest
import com.solrelix.app.data.model.RegisterRequest
import com.solrelix.app.data.model.SendSmsCodeRequest
import com.solrelix.app.data.repo.BASE_URL_PROPERTY
import com.solrelix.app.data.repo.BountyRepository
import com.solrelix.stub.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Around each test: the stand-in server on this machine, the app's base URL setting pointed at it,
 * a usable network, and no stored session. Seeds accounts through the API as a second client would.
 */
class StandInRule : ExternalResource() {
    lateinit var server: StandInServer
    lateinit var repository: BountyRepository

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // Robolectric keeps statics across tests; the cached factory would hand the ViewModel the
        // first test's Application (and its preferences).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        server = StandInServer().start()
        repository = BountyRepository(server.baseUrl)
        System.setProperty(BASE_URL_PROPERTY, server.baseUrl)
        setOnline(true)
        preferences().edit().clear().commit()
    }

    override fun after() {
        server.stop()
        System.clearProperty(BASE_URL_PROPERTY)
    }

    fun preferences() = context.getSharedPreferences("auth_session", Context.MODE_PRIVATE)

    /** Reports the default network as usable (or not) through Robolectric's connectivity shadow. */
    fun setOnline(online: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** The captcha code the stand-in keeps for [captchaId] (a person reads it off the image). */
    fun captchaCode(captchaId: String): String = synchronized(server.store) { server.store.captchas.getValue(captchaId).code }

    /** The last SMS code the stand-in's gateway "sent" to [mobile] for [scene]. */
    fun smsCode(mobile: String, scene: String): String = server.sentSmsCodes.getValue("$mobile:$scene")

    /** Registers an account through the API (captcha, SMS code, register) and returns its id. */
    fun register(mobile: String, password: String = "abc12345", nickname: String = "用户$mobile"): Int = runBlocking {
        val captcha = repository.request { fetchImageCaptcha() }
        repository.request {
            sendSmsCode(SendSmsCodeRequest(mobile, "register", captcha.captchaId, captchaCode(captcha.captchaId)))
        }
        repository.request {
            register(RegisterRequest(mobile, password, smsCode(mobile, "register"), nickname = nickname))
        }.userId
    }

    /** Signs in through the API; the result's Authorization value serves seeding calls. */
    fun login(mobile: String, password: String = "abc12345"): LoginData =
        runBlocking { repository.request { login(LoginRequest(mobile, password)) } }

    /** Stores [session] where the app restores it at start, as a previous sign-in would have. */
    fun storeSession(session: LoginData) {
        preferences().edit()
            .putString("access_token", session.accessToken)
            .putString("token_type", session.tokenType)
            .putInt("user_id", session.user.id)
            .putString("user_nickname", session.user.nickname)
            .commit()
    }

    /**
     * Starts MainActivity in touch mode, as a phone is once tapped: out of it a tap moves focus, and
     * a focused tab in a scrolling tab row keeps the screen from ever settling.
     */
    fun launch(): ActivityScenario<MainActivity> {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        return ActivityScenario.launch(MainActivity::class.java)
    }
}

/** The Authorization value of [session]. */
val LoginData.authorization: String get() = "$tokenType $accessToken"

/** Waits (idling the main looper) until [text] shows, for answers that come from the server. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}
