package com.pelvaro.authmanagerlite.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.OPTIONS
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * [ApiService] is used to declare the required HTTP operations.
 * Retrofit creates an implementation of this interface during `create()` call.
 * Interface manages the URL and parameters for each of the APIs.
 */
internal interface ApiService {

    /**
     * GET request.
     *
     * @param url Target absolute URL.
     * @param map Key Value pairs to be set as headers.
     * @return the retrofit call.
     */
    @GET
    fun getRequest(@Url url: String, @HeaderMap map: Map<String, String> = hashMapOf()): Call<ResponseBody>

    /**
     * POST request.
     *
     * @param url Target absolute URL.
     * @param headersMap Headers if required, else pass an empty map.
     * @param optionsMap Key Value pairs to be set as query options.
     * @param body The Request body.
     * @return the retrofit call.
     */
    @POST
    fun postRequest(@Url url: String,
                    @HeaderMap headersMap: Map<String, String> = hashMapOf(),
                    @QueryMap optionsMap: Map<String, String> = hashMapOf(),
                    @Body body: RequestBody = RequestBody.create(null, ByteArray(0))
    ): Call<ResponseBody>

    /**
     * DELETE request.
     *
     * @param url Target absolute URL.
     * @param headersMap Key Value pairs to be set as headers.
     * @param optionsMap Key Value pairs to be set as query options.
     * @return the retrofit call.
     */
    @DELETE
    fun deleteRequest(@Url url: String,
                      @HeaderMap headersMap: Map<String, String> = HashMap(),
                      @QueryMap optionsMap: Map<String, String> = HashMap()
    ): Call<ResponseBody>

    /**
     * OPTIONS request.
     *
     * @param url Target absolute URL.
     * @param headersMap Key Value pairs to be set as headers.
     * @param optionsMap Key Value pairs to be set as query options.
     * @return the retrofit call.
     */
    @OPTIONS
    fun optionsRequest(@Url url: String,
                       @HeaderMap headersMap: Map<String, String> = HashMap(),
                       @QueryMap optionsMap: Map<String, String> = HashMap()
    ): Call<ResponseBody>

    /**
     * PUT request.
     *
     * @param url Target absolute URL.
     * @param headersMap Key Value pairs to be set as headers.
     * @param optionsMap Key Value pairs to be set as query options.
     * @param body The Request body.
     * @return the retrofit call.
     */
    @PUT
    fun putRequest(@Url url: String,
                   @HeaderMap headersMap: Map<String, String> = HashMap(),
                   @QueryMap optionsMap: Map<String, String> = HashMap(),
                   @Body body: RequestBody = RequestBody.create(null, ByteArray(0))
    ) : Call<ResponseBody>

    /**
     * PATCH request.
     *
     * @param url Target absolute URL.
     * @param headersMap Key Value pairs to be set as headers.
     * @param optionsMap Key Value pairs to be set as query options.
     * @param body The Request body.
     * @return the retrofit call.
     */
    @PATCH
    fun patchRequest(@Url url: String,
                     @HeaderMap headersMap: Map<String, String> = HashMap(),
                     @QueryMap optionsMap: Map<String, String> = HashMap(),
                     @Body body: RequestBody = RequestBody.create(null, ByteArray(0))
    ) : Call<ResponseBody>

    /**
     * HEAD request.
     *
     * @param url Target absolute URL.
     * @param headersMap Key Value pairs to be set as headers.
     * @return the retrofit call.
     */
    @HEAD
    fun headRequest(@Url url: String,
                    @HeaderMap headersMap: Map<String, String>
    ) : Call<Void>

    /**
     * A form-encoded for POST requests.
     *
     * @param url Target absolute URL.
     * @param formFields Map of Key-value data items.
     * @return the retrofit call.
     */
    @FormUrlEncoded
    @POST
    fun postForm(@Url url: String, @FieldMap formFields: Map<String, String>): Call<String>

    /**
     * Requesting security tokens for query string authentication.
     *
     * @param url Target absolute URL.
     * @param body The Request body.
     * @return the retrofit call.
     */
    @Headers("Accept: application/vnd.citrix.requesttokenresponse+xml,application/vnd.citrix.requesttokenchoices+xml",
             "x-citrix-am-credentialtypes: none, webview")
    /**
     * The Accept header lets the server answer with either a token response or a choices document.
     * The credential-types header sends "none, webview" on every call. The body's own media type
     * becomes the Content-Type. The String result depends on the scalars converter registered in
     * ApiClient.
     */
    @POST
    fun requestToken(@Url url: String, @Body body: RequestBody): Call<String>

    /**
     * Requesting security tokens for query string authentication with cookie.
     *
     * @param cookie Auth cookie.
     * @param url Target absolute URL.
     * @param body The Request body.
     * @return the retrofit call.
     */
    @Headers("Accept: application/vnd.citrix.requesttokenresponse+xml",
            "x-citrix-am-labeltypes: confirmation,error,heading,information,none,plain,warninga")
    /**
     * The cookie argument is sent as the complete Cookie header value, next to the fixed Accept
     * and label-types headers. Unlike requestToken, Accept here lists only the token-response
     * type, so a choices document is not requested.
     */
    @POST
    fun requestTokenWithCookie(@Header("cookie") cookie: String, @Url url: String, @Body body: RequestBody): Call<String>

    /**
     * Requesting security tokens from choices.
     *
     * @param auth Authorization header value.
     * @param url Target absolute URL.
     * @param body The Request body.
     * @return the retrofit call.
     */
    @Headers("Accept: application/vnd.citrix.requesttokenresponse+xml,application/vnd.citrix.requesttokenchoices+xml")
    @POST
    fun requestChoices(@Header("Authorization") auth: String, @Url url: String, @Body body: RequestBody): Call<String>

    /**
     * Destroying a security token.
     *
     * @param url Target absolute URL.
     * @param body The Request body.
     * @param auth Authorization header value.
     * @return the retrofit call.
     */
    @Headers("Content-Type: application/vnd.citrix.destroytoken+xml",
            "Accept: application/vnd.citrix.destroytokenresponse+xml")
    /**
     * Retrofit applies the Content-Type declared here to the body, overriding the RequestBody's
     * own media type. The Authorization value comes last here but first in requestChoices, so
     * positional callers must keep each order.
     */
    @POST
    fun destroyToken(@Url url: String, @Body body: RequestBody, @Header("Authorization") auth: String): Call<String>

    /**
     * Requesting a security token with the primary token as bearer.
     *
     * @param auth Authorization header value.
     * @param url Target absolute URL.
     * @param body The Request body.
     * @return the retrofit call.
     */
    @Headers("Accept: application/vnd.citrix.requesttokenresponse+xml")
    @POST
    fun resolveToken(@Header("Authorization") auth: String, @Url url: String, @Body body: RequestBody): Call<String>

    /**
     * Revoking a token at the OIDC revocation endpoint.
     *
     * @param url Target absolute URL.
     * @param formFields Map of Key-value data items.
     * @return the retrofit call.
     */
    @FormUrlEncoded
    @POST
    fun logoutFromOidc(@Url url: String, @FieldMap formFields: Map<String, String>): Call<String>
}
