/*
 * Calls BountyRepository against a newly started StandInServer and checks how request unwraps
 * replies. Success gives the value, a refusal gives ApiException with the server's code and
 * message, and an address with nothing listening gives IOException.
 */
package com.solrelix.app.data.repo

import com.solrelix.app.data.model.LoginRequest
import com.solrelix.stub.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.IOException

/**
 * The envelope: data on success, the server's code and message on a refusal, an IOException when
 * the server cannot be reached.
 */
class BountyRepositoryTest {
    @Test
    fun envelopeIsUnwrappedAndRefusalsCarryTheServersMessage() {
        val server = StandInServer().start()
        try {
            val repository = BountyRepository(server.baseUrl)
            val captcha = runBlocking { repository.request { fetchImageCaptcha() } }
            assertTrue(captcha.captchaId.isNotBlank())
            try {
                // This mobile was never registered on the new server, so the login is refused with
                // 400.
                runBlocking { repository.request { login(LoginRequest("13900000000", "abc12345")) } }
                fail("a refused login must throw")
            } catch (e: ApiException) {
                assertEquals(400, e.code)
                assertEquals("手机号或密码错误", e.message)
            }
            try {
                // An unknown bearer token is refused with 401.
                runBlocking { repository.request { fetchMe("Bearer nobody") } }
                fail("an unknown token must throw")
            } catch (e: ApiException) {
                assertEquals(401, e.code)
            }
        } finally {
            // finally stops the server even when an assertion fails.
            server.stop()
        }
    }

    @Test(expected = IOException::class)
    fun unreachableServerThrowsIOException() {
        val server = StandInServer().start()
        val baseUrl = server.baseUrl
        // Stopped before the call, so the saved address has nothing listening.
        server.stop()
        runBlocking { BountyRepository(baseUrl).request { fetchImageCaptcha() } }
    }
}
