package com.pelvaro.authmanagerlite.common

import com.pelvaro.authmanagerlite.common.logging.Event

/**
 * This class groups the auth specific events defined using the Event interface.
 */
class AuthEvents {
    /**
     * Carries the raw token string after a successful DS auth token fetch.
     */
    data class EventDSAuthTokenFetchSuccess(val rawTokenString: String) :
        Event<String> {
        /**
         * Payload is the token string exactly as received, unparsed.
         */
        override fun getPayload(): String {
            return rawTokenString
        }
    }

    /**
     * Data classes, so two events with equal fields compare equal.
     */
    data class EventDSAuthTokenFetchFailure(val error: Throwable) : Event<Throwable> {
        override fun getPayload(): Throwable {
            return error
        }
    }

    /**
     * Payload is the authorization code passed to the constructor.
     */
    data class EventOIDCCodeFetchSuccess(val code: String) : Event<String> {
        override fun getPayload(): String {
            return code;
        }
    }

    /**
     * Payload is the same Throwable instance that was passed in.
     */
    data class EventOIDCCodeFetchFailure(val error: Throwable) : Event<Throwable> {
        override fun getPayload(): Throwable {
            return error
        }
    }
}
