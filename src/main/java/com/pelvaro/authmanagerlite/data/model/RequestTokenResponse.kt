/*
 * Carries a token response, checks its required text fields through validate(), and reports
 * usability through isTokenValid() by comparing a millisecond expiry time with the system clock.
 * Both checks lean on the stored fields only, and the expiry check logs through a logger resolved
 * lazily from the Koin root scope.
 */
package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.RequestTokenResponseException

public data class RequestTokenResponse(


    public val tokenForService: String,
    public val tokenIssuedDate: String,
    public val tokenExpiryDate: String,
    public val tokenLifeTime: String,
    public val token: String,
    public val tokenExpiryUTCMillis: Long,
    public val webLogoffUrl: String? = null,
    val serviceHintUrl: String? = null
) : AMLKoinComponent {



    @Transient
    private val TAG = "RequestTokenResponse"

    /**
     * The delegate is transient too, and the logger is fetched on first use.
     */
    @delegate:Transient
    private val logger: Logger2 by getKoin().rootScope.inject()

    /**
     * Every field is empty or zero here, so validate() throws and isTokenValid() returns false.
     */
    public constructor() : this(
        "",
        "",
        "",
        "",
        "",
        0L,
        null,
        null
    )


  /**
   * Copies every field from the given response but replaces serviceHintUrl.
   */
  public constructor(requestTokenResponse : RequestTokenResponse, serviceHintUrl: String) : this(
      requestTokenResponse.tokenForService ,
      requestTokenResponse.tokenIssuedDate ,
      requestTokenResponse.tokenExpiryDate ,
      requestTokenResponse.tokenLifeTime ,
      requestTokenResponse.token ,
      requestTokenResponse.tokenExpiryUTCMillis ,
      requestTokenResponse.webLogoffUrl,
      serviceHintUrl
  )


    /**
     * A token counts as expired only when its expiry is strictly earlier than now, so expiry 1000
     * read at 1000 is still valid. Each read writes a warning log.
     */
    private val isTokenExpired: Boolean
        private get() {
            var currentUTCUnixMilli : Long
            var isExpired : Boolean
            currentUTCUnixMilli    = System.currentTimeMillis()
            isExpired              = tokenExpiryUTCMillis < currentUTCUnixMilli
            logger.logWarning(TAG, "!@ is token expired ? $isExpired  ")
            return isExpired
        }

    fun isTokenValid(): Boolean {
        // An empty token short-circuits, so the expiry is neither checked nor logged.
        return (token.isNotEmpty() && !isTokenExpired)
    }



    internal fun validate() {
        var errMsg : String  = ""


        // Only the first blank field in this order is reported, so a blank service and a blank
        // token give "For service url empty".
        when {
            tokenForService.isBlank()  -> {
                errMsg = "For service url empty"
            }
            tokenIssuedDate.isBlank()  -> {
                errMsg = "Token issued date empty"
            }
            tokenExpiryDate.isBlank()  -> {
                errMsg = "Token expiry empty"
            }
            tokenLifeTime.isBlank()    -> {
                errMsg = "Token lifetime empty"
            }
            token.isBlank()            -> {
                errMsg = "Empty Token received"
            }
        }

         if (errMsg.isNotEmpty()) {
            throw RequestTokenResponseException(errMsg)
        }
    }

}
