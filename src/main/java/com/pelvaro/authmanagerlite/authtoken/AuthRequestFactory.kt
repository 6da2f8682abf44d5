package com.pelvaro.authmanagerlite.authtoken

import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Response

/**
 * Class contains helper methods to create the requests data for different services.
 */
class AuthRequestFactory {

    companion object

    private var requestTokenTemplate = "<requesttoken xmlns=\"http://pelvaro.com/delivery-services/1-0/auth/requesttoken\">\n                                             <for-service>%s</for-service>\n                                             <for-service-url>%s</for-service-url>\n                                             <reqtokentemplate />\n                                             <requested-lifetime>1.00:00:00</requested-lifetime>\n                                        </requesttoken>"
    private var destroyTokenTemplate = "<destroytoken xmlns=\"http://pelvaro.com/delivery-services/1-0/auth/destroytoken\">\n                                                <token>%s</token>\n                                            </destroytoken>"
    private val requestTokenContentType = "application/vnd.citrix.requesttoken+xml; charset=utf-8"
    private val webViewFormTemplate = "StateContext=&webviewResponseId=%s"
    private val contentType = "content-type"
    private val formMediaType = "application/x-www-form-urlencoded"
    private val httpScheme = "http:"
    private val httpsScheme = "https:"

    private fun buildBaseUrl(uri: URI): String {
        return "%s%s%s".format(uri.scheme, "://", uri.host + buildPortSuffix(uri))
    }

    private fun buildPortSuffix(uri: URI): String {
        val scheme = uri.scheme
        val port   = uri.port

        return when {
            (scheme == "http" && port == 80)  -> ""
            (scheme == "https" && port == 443)-> ""
            // URI reports -1 when the URL names no port, so no suffix is added.
            port == -1 -> ""
            else       -> ":$port"
        }
    }

    internal fun buildUrl(uri: URI, appendUrl: String): String {
        val baseUrl = buildBaseUrl(uri)
        // appendUrl is joined to the base as given, so it must bring its own leading "/".
        return "%s%s".format(baseUrl, appendUrl)
    }

    /**
     * Converts URL to base URL with scheme, host/domain and port if set.
     */
    internal fun toBaseUrl(url: URL): String {
        return try {
            val uri = citrix.java.net.URL.toURI(url)
            buildBaseUrl(uri)
        }
        catch (e : URISyntaxException){
            // Falls back to a default URL
            val uri = citrix.java.net.URL.toURI(citrix.java.net.URL.createObject("https://www.vendor.example"))
            buildBaseUrl(uri)
        }
    }


    /**
     * Without a hint argument, the token is revoked as a refresh token.
     */
    fun buildRevokeParams(refreshToken: String, clientId: String, tokenTypeHint: String = "refresh_token"): HashMap<String,String> {
        val map = HashMap<String,String>()
        map["client_id"] = clientId
        map["token"] = refreshToken
        map["token_type_hint"] = tokenTypeHint
        return map
    }

    /**
     * Creates request token body for the request token request.
     */
    internal fun buildRequestTokenBody(authChallenge: AuthChallenge) : RequestBody {
        val body = requestTokenTemplate.format(authChallenge.realm, authChallenge.serviceRootHint)
        return RequestBody.create(MediaType.parse(requestTokenContentType), body)
    }

    /**
     * Creates destroy token body for the destroy token request.
     */
    internal fun buildDestroyTokenBody(token: String) : RequestBody {
        val body = destroyTokenTemplate.format(token)
        return RequestBody.create(MediaType.parse(requestTokenContentType), body)
    }

    /**
     * Checks if the response is request token response
     */
    internal fun isRequestTokenResponse(responseBody: Response<String>): Boolean {
        val header = responseBody.headers().get(contentType)
        // This is an exact, whole-value match, so a content type carrying extra parameters such as
        // a charset is not recognised. OkHttp matches the header name case-insensitively.
        return header == "application/vnd.citrix.requesttokenresponse+xml"
    }

    /**
     * Recognizes an authenticate response by its content type.
     */
    internal fun isAuthenticateResponse(responseBody: Response<String>): Boolean {
        return responseBody.headers().get(contentType) ==
                "application/vnd.citrix.authenticateresponse-1+xml"
    }

    /**
     * Creates CitrixAuth authorization header from token
     */
    fun toCitrixAuthHeader(token: String) : String {
        return "CitrixAuth $token"
    }

    /**
     * Converts bearer token into bearer header
     */
    fun toBearerHeader(token: String) : String {
        return "Bearer $token"
    }

    /**
     *
     * Request header contains WebviewResponseId value which is combined with the 'StateContext=&' string and
     * sent back to the service.
     *
     * The access token has form: WebviewResponseId=<value>.
     *
     * This returns the part between the first and the second equal sign.
     */
    fun extractToken(token : String): String {
        // Splitting on every "=" and dropping trailing empty parts means "WebviewResponseId=abc"
        // gives "abc" and "a=b=c" gives "b". Input with no "=", or with nothing after it such as
        // "a=", leaves one part, so indexing [1] throws.
        val keysAndValues = Regex("=").split(token, 0).dropLastWhile { it.isEmpty() }
        return  keysAndValues.toTypedArray()[1]
    }

    fun formatWebViewToken(token : String) : String {
        return webViewFormTemplate.format(token)
    }

    /**
     * Creates request body for second call to webview. See template.
     */
    internal fun buildWebViewRequestBody(webViewToken: String) : RequestBody {
        // For example, "WebviewResponseId=abc" becomes the form body
        // "StateContext=&webviewResponseId=abc".
        val token = extractToken(webViewToken)
        val formatted = formatWebViewToken(token)
        return RequestBody.create(MediaType.parse(formMediaType), formatted)
    }

    internal fun isHttpScheme(serviceHintUrl: String): Boolean {
        return serviceHintUrl.startsWith(httpScheme)
    }

    /**
     * Only the first "http:" is replaced and the match is case-sensitive. Checking isHttpScheme
     * first ensures that occurrence is the scheme prefix.
     */
    internal fun toHttpsUrl(serviceHintUrl: String): String {
        return serviceHintUrl.replaceFirst(httpScheme, httpsScheme)
    }
}
