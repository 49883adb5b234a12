/*
 * Drives the ApiService built by ProvideRetrofit against LibraryServer on port 8089, using
 * blocking calls. It covers an account from sign-up to a refreshed token, the error bodies in the
 * shapes of the app's error models, and server state that one call writes and a later call reads.
 */
package comm.comquas.elibrary.call

import com.google.gson.Gson
import comm.comquas.elibrary.model.LoginErrorModel
import comm.comquas.elibrary.model.RegisterErrorModel
import comm.comquas.elibrary.model.WriteReviewErrorModel
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import stubs.server.LibraryServer

/**
 * The ApiService that ProvideRetrofit builds from the api_base_url setting, against the stand-in
 * server of stubs/server.
 */
@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {

    /**
     * Sent with every call; the server records X-App-Locale, which the sign-up test reads back as
     * lastLocale.
     */
    private val headers = mapOf("Accept" to "application/json", "Content-Type" to "application/json", "X-App-Locale" to "my-MM")
    private lateinit var api: ApiService

    @Before
    fun setUp() {
        LibraryServer.start(8089)
        LibraryServer.reset()
        api = ProvideRetrofit.create(RuntimeEnvironment.getApplication())
    }

    private fun json(vararg pairs: Pair<String, Any>): RequestBody =
        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(mapOf(*pairs)))

    /**
     * A password grant with fixed client values. blockingFirst waits for the reply and, on an
     * error status, throws the HttpException that refused catches.
     */
    private fun login(username: String, password: String) = api.callLogin(
        headers, json("username" to username, "password" to password, "grant_type" to "password", "client_id" to "c", "client_secret" to "s", "scope" to "")
    ).blockingFirst()

    private fun bearer(token: String?) = headers + ("Authorization" to "Bearer $token")

    /**
     * Returns the HttpException a refused call throws. If the call succeeds, it ends in an
     * AssertionError, which is not caught here, so the test fails.
     */
    private fun refused(call: () -> Any): HttpException =
        try {
            call()
            throw AssertionError("the server accepted the call")
        } catch (e: HttpException) {
            e
        }

    /**
     * Parses the refused reply's error body as JSON into the given error model, the way the app
     * reads them.
     */
    private inline fun <reified T> HttpException.body(): T = Gson().fromJson(response()!!.errorBody()!!.string(), T::class.java)

    @Test
    fun signUpVerifyLogInAndUseTheToken() {
        val register = api.callRegister(
            headers, json(
                "name" to "Ma Su", "username" to "masu", "email" to "masu@elibrary.test", "mobile_no" to "09777000111",
                "password" to "secret1", "password_confirmation" to "secret1", "notification_channel" to listOf("email"),
                "user_type" to "education_college_student_teachers", "ec_college" to 2, "suitable_for_ec_year" to listOf(1, 2)
            )
        ).blockingFirst()
        assertTrue(register.message!!.isNotEmpty())
        // A registered but unverified account cannot log in yet and gets 401.
        assertEquals(401, refused { login("masu", "secret1") }.code())

        // The server keeps the last code it sent in lastOtp. After verifying with it, the email
        // logs in as well as the username.
        api.callOTP(headers, json("otp_code" to LibraryServer.lastOtp!!)).blockingFirst()
        val token = login("masu@elibrary.test", "secret1")
        assertEquals("Bearer", token.tokenType)

        val me = api.callMe(bearer(token.accessToken)).blockingFirst().data!!
        assertEquals("masu", me.username)
        // The server answers the sign-up's user_type and year numbers 1 and 2 with its own labels:
        // student_teacher, and Year 1 and Year 2.
        assertEquals("student_teacher", me.type)
        assertEquals(listOf("Year 1", "Year 2"), me.suitableForEcYear)
        assertEquals("my-MM", LibraryServer.lastLocale)

        // the refresh grant replaces the access token
        val refreshed = api.callLogin(headers, json("refresh_token" to token.refreshToken!!, "grant_type" to "refresh_token")).blockingFirst()
        assertNotEquals(token.accessToken, refreshed.accessToken)
        // After the refresh, the old access token is refused.
        assertEquals(401, refused { api.callMe(bearer(token.accessToken)).blockingFirst() }.code())
        assertEquals("Ma Su", api.callMe(bearer(refreshed.accessToken)).blockingFirst().data!!.name)
    }

    @Test
    fun refusedTokensAndBadFieldsComeInTheShapesTheAppParses() {
        val badToken = refused { api.callMe(bearer("not-a-token")).blockingFirst() }
        assertEquals(401, badToken.code())
        assertTrue(badToken.body<LoginErrorModel>().message!!.isNotEmpty())

        // A wrong password gives the credentials message in LoginErrorModel's shape.
        val wrongPassword = refused { login("admin", "wrong") }.body<LoginErrorModel>()
        assertEquals("The user credentials were incorrect.", wrongPassword.message)

        val badFields = refused {
            // A missing mobile_no and notification_channel, a taken username and a bad email each
            // produce a 422 field error.
            api.callRegister(headers, json("name" to "X", "username" to "admin", "email" to "no-mail", "password" to "secret1")).blockingFirst()
        }
        assertEquals(422, badFields.code())
        val errors = badFields.body<RegisterErrorModel>().errors!!
        assertEquals("The username has already been taken.", errors.username!![0])
        assertEquals("The email must be a valid email address.", errors.email!![0])
        assertTrue(errors.mobileNo!!.isNotEmpty() && errors.notificationChannel!!.isNotEmpty())
    }

    @Test
    fun whatOneCallWritesTheNextReads() {
        val student = bearer(login("student", "student123").accessToken)
        // The first resource of subject 4 on page 1 is the one used below.
        val first = api.callSearchInELibrary(headers, mapOf("subject" to "4", "page" to "1")).blockingFirst().data!!
        val resourceId = first[0].id!!
        assertTrue(api.callLatestResource(headers, 4).blockingFirst().data!!.isEmpty())

        api.callAddToFavourite(student, resourceId).blockingFirst()
        assertTrue(api.callFavouriteList(student, 1).blockingFirst().data!!.any { it.id == resourceId })

        // A review without a comment is refused with 422 and a comment error.
        val review = refused { api.callWriteReviewModel(student, resourceId, mapOf("rating" to "4", "comment" to "")).blockingFirst() }
        assertEquals(422, review.code())
        assertTrue(review.body<WriteReviewErrorModel>().errors!!.comment!!.isNotEmpty())
        api.callWriteReviewModel(student, resourceId, mapOf("resource_id" to "$resourceId", "rating" to "5", "comment" to "Clear and short.")).blockingFirst()
        assertEquals("Clear and short.", api.callReview(headers, resourceId, 1).blockingFirst().data!![0].comment)
        // A rating of 5 for resource 1 changes its mean rating.
        api.callWriteReviewModel(student, 1, mapOf("resource_id" to "1", "rating" to "5", "comment" to "Clear.")).blockingFirst()
        assertEquals(3.4, api.callGuestResourceDetail(headers, 1).blockingFirst().data!!.rating) // the mean of 3, 3, 3, 3 and 5
    }
}
