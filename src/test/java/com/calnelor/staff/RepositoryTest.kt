/*
 * Exercises StaffRepository against a MockWebServer whose replies are queued in order, so each
 * enqueued reply answers the next request the repository sends. The server field is declared
 * before the repository field, so the server has started and published its URL as
 * staff.api.baseUrl before the repository is constructed. One test follows the login token into
 * later calls; the other checks that each kind of failure comes back as an ApiResult value.
 */
package com.calnelor.staff

import com.calnelor.staff.data.ApiResult
import com.calnelor.staff.data.StaffRepository
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * Port 0 lets the system pick a free port, and url("/") then carries that port into the base
     * URL.
     */
    private val server = MockWebServer().apply {
        start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("staff.api.baseUrl", url("/").toString())
    }
    private val repository = StaffRepository(tokenStore())

    /**
     * Replies are served first in, first out, so the order of reply calls must match the order of
     * repository calls.
     */
    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test fun loginSavesTokenThatLaterCallsSendAsBearer() = runBlocking {
        reply(200, """{"success":true,"data":{"token":"tok-1"}}""")
        reply(200, """{"success":true,"data":{"name":"Leo"}}""")
        assertEquals(ApiResult.Success(Unit), repository.login("leo@example.test", "secret"))
        assertEquals("Leo", (repository.getProfile() as ApiResult.Success).value.name)
        // The first recorded request is the login, which goes out with no Authorization header;
        // the second is the profile call, which must carry the token from the login reply.
        assertEquals(null, server.takeRequest().getHeader("Authorization"))
        val me = server.takeRequest()
        assertEquals("Bearer tok-1" to "application/json", me.getHeader("Authorization") to me.getHeader("Accept"))
    }

    @Test fun failuresBecomeResultsNotThrows() = runBlocking {
        val validation = """{"message":"Invalid.","errors":{"email":["The email field is required."]}}"""
        reply(401, """{"message":"Unauthenticated."}""")
        assertEquals(ApiResult.Unauthorized, repository.getCallEvents())
        reply(422, validation)
        // A 422 with an errors map surfaces the first field message, not the top-level "Invalid.".
        assertEquals(ApiResult.Error("The email field is required."), repository.login("", "x"))
        reply(422, validation)
        assertEquals(ApiResult.Error("The email field is required."), repository.markCallAnswered(1))
        reply(422, """{"message":"Only a pending call can be marked answered."}""")
        // With no errors map, the top-level message is used instead.
        assertEquals(ApiResult.Error("Only a pending call can be marked answered."), repository.markCallAnswered(1))
        reply(200, """{"success":true,"message":"Answered, details pending."}""")
        // Even a 200 with success true is expected to come back as an Error carrying its message
        // when the body has no data.
        assertEquals(ApiResult.Error("Answered, details pending."), repository.markCallAnswered(1))
        // The server drops the connection, and only the result type is checked, not its message.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        assertTrue(repository.getRequests() is ApiResult.Error)
    }
}
