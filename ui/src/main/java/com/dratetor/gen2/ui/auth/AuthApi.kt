package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** The URL of the BOTL web client, built on the server base URL. */
fun webClientUrl(): String = serverUrl("botl/")

/**
 * REST bridge for the auth endpoints (`/api/auth/...`).
 */
class AuthApi(
    private val http: HttpClient,
) {

    /** Fetches the current session, or throws a [ServerException] built from the server's error body. */
    suspend fun session(): Session {
        val response = http.request(serverUrl("api/auth/session")) {
            method = HttpMethod.Get
        }
        // Any 2xx status decodes as a Session; every other status throws below.
        if (response.status.isSuccess()) return response.body()
        // An error response may carry an onboarding status with a message and the next step.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // An unreadable body or blank message falls back to generic text, and a missing next step
        // to "NONE".
        throw ServerException(
            failure?.message?.ifBlank { null } ?: "Something went wrong. Try again.",
            response.status.value,
            failure?.next ?: "NONE",
        )
    }

    /**
     * Signs in with email + password.
     *
     * On success returns a [SignInResult]. Otherwise throws [ServerException]
     * carrying the server's message, the HTTP status and the onboarding step
     * the user should be taken to next.
     *
     * @param tenantCode optional tenant code sent with the credentials.
     */
    suspend fun signIn(
        email: String,
        password: String,
        tenantCode: String? = null,
    ): SignInResult {
        val res = http.request(serverUrl("api/auth/signin")) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(SignInBody(email, password, tenantCode))
        }
        // Any 2xx status counts as success and is decoded as SignInResult; every other status
        // takes the error path below.
        if (res.status.isSuccess()) return res.body()

        // A failed sign-in carries an onboarding status; a body that can't be
        // decoded falls back to a generic message and "NONE" as next step.
        val status = runCatching { res.body<OnboardingStatus>() }.getOrNull()
        // A decoded status whose message is null or blank also gets the generic text, so callers
        // never see an empty message.
        val message = status?.message?.takeIf { it.isNotBlank() }
            ?: "Something went wrong. Try again."
        // The HTTP status code is passed on even when the body could not be decoded.
        throw ServerException(
            message,
            res.status.value,
            status?.next ?: "NONE",
        )
    }

    /** Exchange a one-time sign-in [code] for a [SignInResult]. Non-2xx throws [ServerException] carrying
     *  the server's user-facing `message` (or a generic line), the HTTP status and the account's `next`
     *  onboarding stage (`"NONE"` when the error body has none). */
    suspend fun signInCode(code: String): SignInResult =
        http.request {
            url(serverUrl("api/auth/" + "signin/code"))
            method = HttpMethod.Post
            // Declares JSON so content negotiation serializes CodeBody.
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
        }.let { response ->
            if (response.status.isSuccess()) {
                response.body<SignInResult>()
            } else {
                // An error body that can't be read as OnboardingStatus yields null here instead of
                // throwing, so the caller still gets a ServerException with the generic line and
                // "NONE".
                val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
                // A blank server message counts as missing and falls back to the generic line.
                val message = failure?.message
                    ?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
                throw ServerException(message, response.status.value, failure?.next ?: "NONE")
            }
        }

    /** Posts to the email-code sign-in endpoint and returns the parsed result. */
    suspend fun signInEmailCode(): SignInResult {
        val response = http.post(serverUrl("api/auth/signin/email-code"))
        // Any 2xx status counts as success.
        if (response.status.isSuccess()) return response.body()
        // an error response may carry { next, message }; surface it to the user
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // If the error body won't parse or its message is blank, a generic message and next "NONE"
        // are used; the HTTP status code is always kept.
        throw ServerException(
            message = failure?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            status = response.status.value,
            next = failure?.next ?: "NONE"
        )
    }

    suspend fun signOut(): OnboardingStatus {
        val response = http.request(serverUrl("api/auth/" + "signout")) {
            method = HttpMethod.Post
        }
        if (response.status.isSuccess()) {
            return response.body<OnboardingStatus>()
        }
        // An error response may still carry an onboarding status with a message and next step.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A missing or blank server message falls back to generic retry text.
        val message = failure?.message?.takeUnless { it.isBlank() } ?: "Something went wrong. Try again."
        // An unparsable error body leaves next as "NONE"; the HTTP status code still reaches the
        // caller.
        throw ServerException(message, response.status.value, failure?.next ?: "NONE")
    }

    /** Posts to the auth lock endpoint and returns the resulting onboarding status. */
    suspend fun lock(): OnboardingStatus {
        val response = http.request(serverUrl("api/auth/lock")) {
            method = HttpMethod.Post
        }
        if (!response.status.isSuccess()) {
            // The error body may not parse as OnboardingStatus; a decode failure becomes null, so
            // the HTTP status still reaches the caller instead of a decoding error.
            val body = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // Every non-2xx reply throws, so the return below only runs on success.
            throw ServerException(
                message = body?.message?.takeIf { it.isNotBlank() } ?: GENERIC_MESSAGE,
                status = response.status.value,
                next = body?.next ?: NEXT_NONE,
            )
        }
        return response.body()
    }

    /** Sets the password and recovery PIN. */
    suspend fun onboard(password: String, pin: String): OnboardingStatus =
        post("onboard", OnboardingRequest(password, pin))

    /** Confirms the saved password and PIN. */
    suspend fun confirm(password: String, pin: String?, pinConfirmed: Boolean): OnboardingStatus =
        post("confirm", ConfirmRequest(password, pin, pinConfirmed))

    /** Unlock an already-onboarded server. */
    suspend fun unlock(password: String): OnboardingStatus = post("unlock", PasswordBody(password))

    /**
     * Inline with a reified type so setBody keeps B's type information for serialization; a plain
     * generic would lose it.
     */
    private suspend inline fun <reified B : Any> post(
        path: String,
        body: B,
    ): OnboardingStatus {
        val response =
            http.post(serverUrl("api/auth/$path")) {
                // The JSON content type lets content negotiation choose a serializer for the body.
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        if (response.status.isSuccess()) return response.body()
        // A refused reply may still carry a status with a message and the next step.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        val reason =
            failure?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
        // The HTTP status code is always passed on; next falls back to NONE when the error body
        // can't be read.
        throw ServerException(
            reason,
            response.status.value,
            failure?.next ?: "NONE",
        )
    }

    /**
     * Returns the parsed status only on a 2xx response; any other status is thrown as
     * ServerException and never returned.
     */
    suspend fun sendConfirmCode(): OnboardingStatus {
        val response = http.post(serverUrl(EMAIL_CODE_ENDPOINT))
        if (response.status.isSuccess()) {
            return response.body<OnboardingStatus>()
        } else {
            // The error body has the same OnboardingStatus shape. Parse leniently so a
            // body we can't read still surfaces as a friendly error instead of crashing.
            val body = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // A blank message counts as missing, and a missing next step becomes "NONE", so
            // callers always receive both values.
            throw ServerException(
                body?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                response.status.value,
                body?.next ?: "NONE",
            )
        }
    }

    // Posts the code to the server and returns the onboarding status,
    // or throws a ServerException built from the error response.
    suspend fun confirmItIsYou(code: String): OnboardingStatus {
        val response = http.post(serverUrl("api/auth/confirm")) {
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
        }
        if (response.status.isSuccess()) {
            return response.body<OnboardingStatus>()
        } else {
            // An error body that does not parse as OnboardingStatus becomes null, so the parse
            // failure never escapes; the ServerException then carries the generic message and
            // "NONE".
            val payload = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // A blank server message also falls back to the generic text.
            throw ServerException(
                payload?.message?.ifBlank { null } ?: "Something went wrong. Try again.",
                response.status.value,
                payload?.next ?: "NONE",
            )
        }
    }

    suspend fun signUp(body: SignUpBody): OnboardingStatus {
        // Before the sign-up the app asks the server for a work challenge, solves it, and sends
        // the answer with the normal sign-up. If the server rejects the proof, retry once with a
        // fresh challenge.
        var lastArmorRejection: ServerException? = null
        repeat(2) {
            // Each attempt asks for a new challenge, so the second try never reuses the first
            // answer.
            val challenge = challenge("signup", body.email)
            val worked = WorkSolver.solve(challenge)
                ?: throw ServerException("We could not check this sign-up. Please try again.", 0)
            try {
                val response = http.request(serverUrl("api/auth/signup")) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    setBody(body.copy(proof = worked))
                }
                if (response.status.isSuccess()) return response.body<OnboardingStatus>()
                // A failed call may still carry a status body with a message and the next step.
                val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
                throw ServerException(
                    failure?.message?.takeUnless { it.isBlank() } ?: "Something went wrong. Try again.",
                    response.status.value,
                    failure?.next ?: "NONE",
                )
            } catch (e: ServerException) {
                // Only a rejection whose next step is "PROOF" is retried. Any other
                // ServerException, including the one thrown just above, goes straight to the
                // caller.
                if (e.next != "PROOF") throw e
                lastArmorRejection = e
            }
        }
        // Reached only after both attempts ended in a proof rejection.
        throw lastArmorRejection ?: ServerException("We could not check this sign-up. Please try again.", 0)
    }

    /**
     * Posts the purpose and email to the auth API and returns the work challenge.
     * On an error response, the body is read as an [OnboardingStatus] and a
     * [ServerException] is thrown with its message, the HTTP status and its next step.
     */
    suspend fun challenge(purpose: String, email: String): WorkChallenge {
        val response = http.request(serverUrl("api/auth/" + "challenge")) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(ChallengeBody(purpose, email))
        }
        if (response.status.isSuccess()) {
            return response.body<WorkChallenge>()
        }
        // An error body that can't be read as an OnboardingStatus yields null instead of throwing,
        // so the HTTP status still reaches the ServerException.
        val status = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank message counts as missing and falls back to the generic text.
        val message = status?.message?.ifBlank { null } ?: "Something went wrong. Try again."
        throw ServerException(message, response.status.value, status?.next ?: "NONE")
    }

    /** GET api/auth/signup/countries */
    suspend fun signUpCountries(): List<SignUpCountry> {
        val resp = http.request(serverUrl("api/auth/" + "signup/countries")) {
            method = HttpMethod.Get
        }
        // Only 2xx statuses are decoded as the country list.
        if (resp.status.isSuccess()) return resp.body<List<SignUpCountry>>()
        // Error responses may carry an OnboardingStatus with a message and the next step
        val failure = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
        // Blank or unparsable bodies fall back to a generic message and next step "NONE", so the
        // exception never carries null.
        throw ServerException(
            failure?.message?.takeIf { !it.isBlank() } ?: "Something went wrong. Try again.",
            resp.status.value,
            failure?.next ?: "NONE",
        )
    }

    /**
     * POST /api/auth/otp/verify — `{email, code}` → [OnboardingStatus].
     */
    suspend fun verifyEmail(email: String, code: String): OnboardingStatus {
        val resp = http.post(serverUrl("api/auth/otp/verify")) {
            contentType(ContentType.Application.Json)
            setBody(VerifyBody(email, code))
        }
        if (resp.status.isSuccess()) return resp.body<OnboardingStatus>()
        // Error responses are read with the OnboardingStatus shape. An empty or unparsable body
        // yields null, so the generic message and the "NONE" next step are used instead.
        val err = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
        throw ServerException(
            err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            resp.status.value,
            err?.next ?: "NONE",
        )
    }

    /**
     * Posts [email] to the resend endpoint and returns the onboarding status.
     *
     * Throws [ServerException] when the server answers with a non-success status.
     */
    suspend fun resendCode(email: String): OnboardingStatus {
        val response = http.request(serverUrl("api/auth/" + "otp/resend")) {
            method = HttpMethod.Post
            // The JSON content type lets the client serialize EmailBody as JSON.
            contentType(ContentType.Application.Json)
            setBody(EmailBody(email))
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // An error response may still carry a status with a message and the next step.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank or unreadable message falls back to fixed text, so the thrown exception always
        // carries something to show.
        val message = failure?.message?.takeUnless { it.isBlank() } ?: "Something went wrong. Try again."
        // Without a readable body, the next step defaults to "NONE"; the HTTP status code is
        // always kept.
        throw ServerException(message, response.status.value, failure?.next ?: "NONE")
    }

    suspend fun forgotPassword(email: String): OnboardingStatus {
        val response = http.post(serverUrl("api/auth/password/forgot")) {
            contentType(ContentType.Application.Json)
            setBody(EmailBody(email))
        }
        // Any non-2xx status throws rather than returning a status.
        if (!response.status.isSuccess()) {
            // Error responses may carry a message and the next onboarding step.
            val error = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // An unreadable error body leaves error null, so the generic message and a "NONE" step
            // are used. A blank message also falls back to the generic text.
            throw ServerException(
                error?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                response.status.value,
                error?.next ?: "NONE",
            )
        }
        return response.body()
    }

    /**
     * The only error convention in /api/auth is [ServerException] carrying the
     * server's `message` verbatim. Any non-2xx answer that can't be read as an
     * [OnboardingStatus] (plain servlet error, HTML error page…) still maps to
     * a readable `ServerException` — never a raw parse error.
     */
    private suspend inline fun <reified T> guarded(block: () -> HttpResponse): T {
        // guarded is inline, so the suspending HTTP call inside the lambda is allowed even though
        // block isn't declared suspend.
        val response = block()
        return if (response.status.isSuccess()) {
            // Success bodies are decoded as the caller's T. A body that doesn't match T throws
            // from here and is not turned into a ServerException.
            response.body<T>()
        } else {
            // Best effort: error bodies are read as OnboardingStatus{message,next}.
            val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // Non-2xx answers always surface as ServerException. A blank or unreadable message
            // falls back to the generic text, and a missing `next` becomes code "NONE", so callers
            // never see a parse error here.
            throw ServerException(
                message = failure?.message?.takeIf { it.isNotBlank() }
                    ?: "Something went wrong. Try again.",
                status = response.status.value,
                next = failure?.next ?: "NONE",
            )
        }
    }

    /**
     * Sets [newPassword] for [email] using the reset [code]; answers with the
     * account's onboarding status.
     */
    suspend fun resetPassword(
        email: String,
        code: String,
        newPassword: String,
    ): OnboardingStatus = guarded {
        http.post(serverUrl("api/auth/password/reset")) {
            contentType(ContentType.Application.Json)
            setBody(ResetBody(email, code, newPassword))
        }
    }

    suspend fun acceptInvite(
        email: String,
        code: String,
        newPassword: String,
        termsVersion: String,
    ): OnboardingStatus {
        val response = http.post(serverUrl("$BASE/invite/accept")) {
            contentType(ContentType.Application.Json)
            setBody(AcceptInviteBody(email, code, newPassword, termsVersion))
        }
        // Any 2xx status counts as success.
        if (response.status.isSuccess()) return response.body<OnboardingStatus>()
        // A failed response may still carry an OnboardingStatus body; if it doesn't parse, err is
        // null and the exception gets the generic message and "NONE" as next.
        val err = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        throw ServerException(
            err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            response.status.value,
            err?.next ?: "NONE",
        )
    }

    suspend fun signInSecurity(): SignInSecurity {
        val response = http.get {
            url(serverUrl("api/auth/" + "security"))
        }

        // Only 2xx responses are decoded as SignInSecurity; every other status throws.
        if (response.status.isSuccess()) {
            return response.body()
        }

        // Error responses carry an OnboardingStatus with a message and the next step.
        val parsed = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank or unparseable error body falls back to the generic text, so a decode failure
        // never hides the HTTP status.
        val message = parsed?.message?.takeIf(String::isNotBlank)
            ?: "Something went wrong. Try again."

        throw ServerException(
            message,
            response.status.value,
            parsed?.next ?: "NONE",
        )
    }

    suspend fun startAuthenticator(): AuthenticatorStart = post("authenticator/start")

    /** Confirms the authenticator code with the server. */
    suspend fun confirmAuthenticator(code: String): OnboardingStatus {
        val response = http.request(serverUrl("api/auth/" + "authenticator/confirm")) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
        }
        /**
         * Only a 2xx status is read as the new onboarding status; any other status falls through
         * to the failure path.
         */
        if (response.status.isSuccess()) return response.body()

        // The error reply may not parse; fall back to a generic message and "NONE" as next step.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        /**
         * A blank message counts as missing, so the user never sees an empty error.
         */
        val message = failure?.message?.takeIf(String::isNotBlank) ?: "Something went wrong. Try again."
        /**
         * Carries the HTTP status code along with the next step.
         */
        throw ServerException(message, response.status.value, failure?.next ?: "NONE")
    }

    suspend fun removeAuthenticator(): OnboardingStatus = post("authenticator/remove")

    /**
     * Any non-2xx response throws ServerException instead of returning a status.
     */
    suspend fun startEmailChange(email: String, password: String): OnboardingStatus {
        val response = http.request(serverUrl("api/auth/email/change")) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(EmailChangeBody(email, password))
        }
        return if (response.status.isSuccess()) response.body<OnboardingStatus>()
        else {
            // Error responses may carry an onboarding status with a message and the next step
            val err = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // A blank or unparseable error body still gives a generic message and next step
            // "NONE", alongside the HTTP status code.
            throw ServerException(err?.message.orEmpty().ifBlank { "Something went wrong. Try again." }, response.status.value, err?.next ?: "NONE")
        }
    }

    /** Posts the code that confirms an email change and returns the resulting onboarding status. */
    suspend fun finishEmailChange(code: String): OnboardingStatus {
        val res = http.post(serverUrl("api/auth/email/change/code")) {
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
        }
        // Only 2xx replies decode strictly; a malformed success body throws here.
        if (res.status.isSuccess()) return res.body()
        // An error reply may still carry a message and the next onboarding step
        val err = runCatching { res.body<OnboardingStatus>() }.getOrNull()
        // A blank or missing message falls back to generic text and a missing next step to "NONE";
        // the HTTP status code is always passed.
        throw ServerException(
            err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            res.status.value,
            err?.next ?: "NONE",
        )
    }

    /**
     * Confirms the account's email with the given code and returns the resulting onboarding
     * status.
     */
    suspend fun confirmEmail(account: String, code: String): OnboardingStatus {
        val response = http.request(serverUrl("api/auth/" + "email/confirm")) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(ConfirmEmailBody(account, code))
        }
        if (response.status.isSuccess()) return response.body()
        // The error body is read with the same shape; a body that can't be read falls back to defaults.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // An empty or whitespace-only message also gets the generic text.
        val message = failure?.message?.ifBlank { null } ?: "Something went wrong. Try again."
        // The HTTP status code goes along with the message.
        throw ServerException(message, response.status.value, failure?.next ?: "NONE")
    }

    /** POST to an auth endpoint; surfaces the server's own message/next on failure. */
    private suspend inline fun <reified T> post(path: String): T = call(path) { it.method = HttpMethod.Post }

    // Same JVM signature as the two-argument post above that answers an OnboardingStatus.
    @JvmName("postFor")
    private suspend inline fun <reified B, reified T> post(path: String, body: B): T =
        call(path) { it.method = HttpMethod.Post; it.contentType(ContentType.Application.Json); it.setBody(body) }

    /**
     * Inline and reified so response.body() can resolve T's deserializer at each call site.
     */
    private suspend inline fun <reified T> call(path: String, configure: (io.ktor.client.request.HttpRequestBuilder) -> Unit): T {
        val response = http.request {
            url(serverUrl("api/auth/$path"))
            configure(this)
        }
        if (!response.status.isSuccess()) {
            // The error body is read as an OnboardingStatus; if it can't be parsed, defaults are used.
            val err = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // A blank or missing server message falls back to generic text, and a missing next
            // becomes "NONE", so ServerException always carries both.
            throw ServerException(err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.", response.status.value, err?.next ?: "NONE")
        }
        // Only 2xx responses reach here; a body that fails to parse as T propagates that error,
        // not ServerException.
        return response.body()
    }

    private companion object {
        const val SIGN_UP = "signup"

        const val NEXT_PROOF = "PROOF"

        const val CANNOT_CHECK = "We could not check this sign-up. Please try again."

        private const val NEXT_NONE = "NONE"

        /** Shown when the server's reply carries no usable message. */
        private const val GENERIC_MESSAGE = "Something went wrong. Try again."

        private const val EMAIL_CODE_ENDPOINT = "api/auth/confirm/email-code"

        const val BASE = "api/auth"
    }
}
