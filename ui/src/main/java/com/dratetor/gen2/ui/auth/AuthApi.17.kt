package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.data.ServerException

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// ---------------------------- The client --------------------------------------

class AuthApi(private val http: HttpClient) {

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
            val e = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // Non-2xx answers always surface as ServerException. A blank or unreadable message
            // falls back to the generic text, and a missing `next` becomes code "NONE", so callers
            // never see a parse error here.
            throw ServerException(
                message = e?.message?.takeIf { it.isNotBlank() }
                    ?: "Something went wrong. Try again.",
                httpStatus = response.status.value,
                code = e?.next ?: "NONE",
            )
        }
    }

    suspend fun signIn(email: String, password: String): AuthResponse = guarded {
        http.post(serverUrl("api/auth/sign-in")) {
            contentType(ContentType.Application.Json)
            setBody(SignInRequest(email, password))
        }
    }

    /** Keycloak password-reset email (§3.3): carries the reset link, always 200. */
    suspend fun forgotPassword(email: String): Unit = guarded {
        http.post(serverUrl("api/auth/password/forgot")) {
            contentType(ContentType.Application.Json)
            setBody(ForgotPasswordRequest(email))
        }
    }

    /** Complete an email-login challenge with the TOTP code. */
    suspend fun mfaChallenge(requestId: String, code: String): AuthResponse = guarded {
        http.post(serverUrl("api/auth/mfa/challenge")) {
            contentType(ContentType.Application.Json)
            setBody(MfaChallengeRequest(requestId, code))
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

    /**
     * Enrol (or re-enrol / backup-code reset) for a fresh challenge. The bearer
     * is either the LOGIN_FROM_EMAIL grant (email users) or, for a wnnel user
     * enrolling without their authenticator, the WNNEL_EMAIL_VERIFIED grant
     * from cloud-console verification.
     */
    suspend fun addMfa(loginFromEmail: String): MfaEnrollment = guarded {
        // The grant travels only as a bearer token; this request has no JSON body.
        http.post(serverUrl("api/auth/mfa")) { bearerAuth(loginFromEmail) }
    }

    /**
     * Request re-enrolment (§3.1 exception) by EMAIL ONLY — the flow for a
     * signed-out user who lost their authenticator AND backup codes. Like
     * [forgotPassword] it's answered with 200 whether or not the account
     * exists (no probing oracle): either "started" (fresh QR/backup codes
     * emailed, app MUST show the generic sent notice and bounce home) or
     * "not_eligible" (back to sign-in). No sign-in is needed to ask.
     */
    suspend fun stuckReenrol(email: String): StuckReenrolResponse = guarded {
        http.post(serverUrl("api/auth/mfa/stuck")) {
            contentType(ContentType.Application.Json)
            setBody(StuckReenrolRequest(email))
        }
    }

    /** First-time set-up (§3.1) for a signed-in user: new QR + reveal-once
     *  backup codes. Call once; never blindly again (re-enrol invalidates them). */
    suspend fun onboardingSetup(): MfaEnrollment = guarded {
        // Sends no body; the signed-in session identifies the user.
        http.post(serverUrl("api/onboarding/setup"))
    }

    /** Who am I (§3) — authoritative next_step after an onboarding action. */
    suspend fun me(): MeResponse = guarded { http.get(serverUrl("api/auth/me")) }

    /** Register this device's FCM/APNs token (§4). Best effort — fire and forget. */
    suspend fun registerPushToken(fcmToken: String) {
        // Every failure is swallowed, and the status is never checked, so registration never
        // reaches or blocks the caller.
        runCatching {
            http.post(serverUrl("api/auth/devices/token")) {
                contentType(ContentType.Application.Json)
                setBody(PushTokenRequest(fcmToken = fcmToken, appVersion = "android"))
            }
        }
    }

    /** Unregister on sign-out so the user stops getting pushed here. */
    suspend fun unregisterPushToken(fcmToken: String) {
        // Swallowed like registration, so sign-out goes ahead even if the server call fails.
        runCatching {
            http.delete(serverUrl("api/auth/devices/token")) {
                contentType(ContentType.Application.Json)
                setBody(FcmTokenRequest(fcmToken))
            }
        }
    }

    /** Resolves the user's TOTP device, giving back the deviceId the
     *  phone-sign-in challenge needs. Null if none up yet / any failure. */
    suspend fun getTotpDevice(): String? = runCatching {
        var offset = 0
        var first: String? = null
        do {
            val resp = http.get(serverUrl("api/console/totp-devices")) {
                // Walks the list one device per page until a confirmed one turns up.
                parameter("offset", offset)
                parameter("limit", 1)
            }
            // Unlike the guarded calls, a non-2xx answer gives null rather than a ServerException.
            if (!resp.status.isSuccess()) break
            // Prefers a confirmed device and otherwise takes the first listed one. A null or empty
            // content list gives null.
            val content = resp.body<TotpDevicePage>().content ?: emptyList()
            content.firstOrNull { it.confirmed == true }?.id?.let { return@runCatching it }
            if (first == null) first = content.firstOrNull()?.id
            offset += content.size
        } while (content.isNotEmpty())
        first
    }.getOrNull()

    /** Kick off a phone-sign-in challenge for [deviceId]. */
    suspend fun startTotpChallenge(deviceId: String): PhoneChallenge? = runCatching {
        val resp = http.post(serverUrl("api/console/totp-challenge")) {
            contentType(ContentType.Application.Json)
            setBody(StartTotpChallengeBody(deviceId))
        }
        // Any failure, including a non-2xx status or an unreadable body, becomes null so the
        // caller's wait loop keeps going.
        if (!resp.status.isSuccess()) null else resp.body<PhoneChallenge>()
    }.getOrNull()

    /** Poll a challenge's state. Returns null on any failure so the caller
     *  just keeps waiting. */
    suspend fun totpChallengeState(challengeId: String): PhoneChallenge? = runCatching {
        val resp = http.get(serverUrl("api/console/totp-challenge/$challengeId"))
        if (!resp.status.isSuccess()) null else resp.body<PhoneChallenge>()
    }.getOrNull()

    private companion object
}
