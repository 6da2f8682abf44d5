/*
 * Logs each HTTP exchange passing through an OkHttp chain as warning-level lines under one tag.
 * intercept logs the request line, hands the request on, times the wait, then logs the status
 * line, every response header and, in some cases, the body. Header values named Authorization,
 * Cookie or Set-Cookie are masked. A body is printed only when it is not content-encoded, the code
 * is not 200 and its first bytes look like text. The body is buffered and read through a copy, so
 * the caller still receives it whole.
 */
package com.pelvaro.authmanagerlite.network

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import org.koin.core.inject
import java.io.EOFException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * Intercepts the http communication and logs the request, response.
 */
internal class AuthLogInterceptor() : AMLKoinComponent, Interceptor {
    private val logger: Logger2 by inject()
    private val logTag = "AMLHttpLogInterceptor"
    /**
     * Fallback charset for decoding a logged body whose Content-Type names none.
     */
    private val charset = Charset.forName("UTF-8")
    /**
     * These three names are matched ignoring case in isSensitiveHeader.
     */
    private val authorizationHeader = "Authorization"
    private val setCookieHeader = "Set-Cookie"
    private val cookieHeader = "Cookie"

    /**
     * Intercepts the http communication.
     * @param chain [Interceptor.Chain instance]
     * @return [okhttp3.Response]
     */
    override fun intercept(chain: Interceptor.Chain): Response {

        // Log request
        val request = chain.request()
        logRequest(request, chain)

        // Log Response
        val requestStartTime = System.nanoTime()
        // Only the time spent in proceed is measured, so request logging is excluded; toMillis
        // truncates, e.g. 1,900,000 ns logs as 1 ms.
        val response = chain.proceed(request)
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - requestStartTime)
        logResponse(response, tookMs)

        return response;
    }

    private fun logRequest(request: Request, chain: Interceptor.Chain) {
        // Null when no connection is attached, in which case the protocol suffix is left off.
        val connection = chain.connection()

        // Logging request type, headers etc.
        var requestStartMessage = "--> ${request.method()} ${request.url()}${if (connection != null) " " + connection
            .protocol() else ""}"

        logger.logWarning(logTag, requestStartMessage)
        // Request headers and body are never logged, so the END line follows the start line
        // directly.
        logger.logWarning(logTag, "--> END ${request.method()}")
    }

    private fun logResponse(response: Response, tookMs: Long) {
        val responseBody = response.body()
        if (responseBody != null) {
            val contentLength = responseBody.contentLength()
            // OkHttp reports -1 when the length is unknown, e.g. for a chunked body.
            val bodySize = if (contentLength != -1L) contentLength.toString() + "-byte" else "unknown-length"

            // Logging response for ex: code, message, duration
            logger.logWarning(logTag, "<-- ${response.code()}${if (response.message().isEmpty()) "" else ' ' +
                    response.message()} ${response.request().url()} (${tookMs}ms $bodySize body)")

            // Logging response headers
            logResponseHeaders(response)

            val headers = response.headers()
            // Any Content-Encoding other than identity, such as gzip, skips body logging
            // regardless of status code.
            if (!hasEncodedBody(headers)) {
                when (response.code()) {
                    200 -> {
                        // The body of 200 responses is not logged
                        logger.logWarning(logTag, "<-- END HTTP (body omitted)")
                    }
                    else ->  {
                        // log response body for codes other than 200
                        logResponseBody(responseBody)
                    }
                }
            } else {
                logger.logWarning(logTag,"<-- END HTTP (encoded body omitted)")
            }
        }
    }

    private fun logResponseHeaders(response: Response) {
        val headers = response.headers()
        val headerCount = headers.size()
        for (i in 0 until headerCount) {
            val headerName = headers.name(i)
            // The value is replaced by its length, e.g. a 10-character cookie logs as ***10***.
            val headerValue = if (isSensitiveHeader(headerName)) "***${headers.value(i).length}***" else headers.value(i)
            logger.logWarning(logTag, "$headerName: $headerValue")
        }
    }

    private fun logResponseBody(responseBody: ResponseBody) {
        val buffer: Buffer
        val contentLength = responseBody.contentLength()
        val source = responseBody.source()
        // Pulls the whole body into the source's own buffer without consuming it.
        source.request(Long.MAX_VALUE)// Buffer the entire body.
        buffer = source.buffer()

        var charset: Charset? = charset
        val contentType = responseBody.contentType()
        if (contentType != null) {
            // A charset named in Content-Type wins; otherwise UTF-8 is kept.
            charset = contentType.charset(this.charset)
        }

        if (!isPlainText(buffer)) {
            logger.logWarning(logTag, "")
            logger.logWarning(logTag, "<-- END HTTP (binary ${buffer.size()}-byte body omitted)")
        } else {
            // A declared length of 0 skips the text, while an unknown length (-1) still prints it.
            if (contentLength != 0L) {
                logger.logWarning(logTag, "")
                // Reading a clone leaves the shared buffer unread for the response consumer.
                logger.logWarning(logTag, buffer.clone().readString(charset!!))
            }

            logger.logWarning(logTag, "<-- END HTTP (${buffer.size()}-byte body)")
        }
    }

    private fun isSensitiveHeader(headerName: String): Boolean {
        return authorizationHeader.equals(headerName, ignoreCase = true)
                || setCookieHeader.equals(headerName, ignoreCase = true)
                || cookieHeader.equals(headerName, ignoreCase = true)
    }

    private fun hasEncodedBody(headers: Headers): Boolean {
        val contentEncoding = headers.get("Content-Encoding")
        return contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)
    }

    private fun isPlainText(buffer: Buffer): Boolean {
        try {
            val prefix = Buffer()
            // At most 64 bytes are examined, and the loop below decodes at most 16 code points of
            // them.
            val byteCount = if (buffer.size() < 64) buffer.size() else 64L
            buffer.copyTo(prefix, 0, byteCount)
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                // Tabs and newlines count as whitespace and pass; other control characters mark
                // the body as binary.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            // Thrown when the prefix ends partway through a multi-byte UTF-8 character, which is
            // also treated as not plain text.
            return false // Truncated UTF-8 sequence.
        }

    }
}
