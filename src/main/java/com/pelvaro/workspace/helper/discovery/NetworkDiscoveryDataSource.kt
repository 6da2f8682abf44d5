/*
 * Fetches discovery data over HTTP and wraps each blocking OkHttp request in a cold RxJava
 * Observable, so nothing is sent until subscription and each request runs on whichever thread
 * subscribes. getUrl can first request account records, whose parsed DiscoveryService supplies the
 * URL of the discovery document fetched next through flatMap. getUrlHeader independently reads
 * only the instance-id header from a response. Handled outcomes end in either one onNext plus
 * onComplete or a tryOnError with a WorkspaceException tagged by an ErrorType, and every response
 * that was obtained is closed in a finally block.
 */
package com.pelvaro.workspace.helper.discovery

import citrix.okhttp3.OkHttpClient.newCall
import citrix.okhttp3.Request.Builder
import com.pelvaro.workspace.helper.WHKoinComponent
import com.pelvaro.workspace.helper.common.ErrorType
import com.pelvaro.workspace.helper.common.HttpResponse2
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.workspace.helper.common.ResponseType
import com.pelvaro.workspace.helper.common.WorkspaceException
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.DiscoveryService
import com.pelvaro.workspace.helper.model.IDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IHttpClientProvider
import io.reactivex.Observable
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Response
import org.koin.core.inject

/**
 * Both dependencies are injected lazily through Koin, so they are resolved on first use rather
 * than at construction.
 */
internal class NetworkDiscoveryDataSource : WHKoinComponent, IDiscoveryDataSource {

    private val logger: Logger2 by inject()

    private val logTag = "NetworkDiscoveryDataSource"

    /**
     * Read by getUrlHeader and fetchDiscoveryDocument; in the latter its value becomes the
     * result's storeFrontInstance.
     */
    private val instanceIdHeader = "X-StoreFront-InstanceId"

    /**
     * Read once per public call, so the account-records request and the discovery-document request
     * of one getUrl share the same client.
     */
    private val httpClientProvider: IHttpClientProvider by inject()

    override fun getUrlHeader(url: String): Observable<String> {
        logger.logInfo(logTag, "Starting getting header flow")
        return fetchUrlHeader(httpClientProvider.httpClient, url)
    }

    /**
     * Emits the header value and completes, or fails with HEADER_NOT_FOUND when the header is
     * absent and HEADER_RESPONSE_ERROR on a null response or IOException; the status code is not
     * checked, so any response carrying the header succeeds.
     */
    fun fetchUrlHeader(client: OkHttpClient, url: String): Observable<String> {
        logger.logInfo(logTag, "Getting url header")
        // Each subscription builds and sends a new request; unsubscribed Observables never touch
        // the network.
        return Observable.create<String> { emitter ->

            var response: Response? = null

            try {
                // Fetching the URL Header
                val request = Builder.build(Builder.createObject().url(url))
                // execute is synchronous and blocks the subscribing thread until the response
                // headers arrive or an IOException is thrown.
                response = newCall(client, request).execute()

                if (response != null) {
                    // Got the url header
                    val header = response.headers().get(instanceIdHeader)
                    if (header != null) {
                        emitter.onNext(header)
                        emitter.onComplete()
                    } else {
                        // tryOnError drops the error if the downstream has already disposed,
                        // instead of sending it to the global RxJava error handler.
                        emitter.tryOnError(
                            WorkspaceException(
                                errorType = ErrorType.HEADER_NOT_FOUND
                            )
                        )
                    }
                } else {
                    // Got empty response
                    logger.logInfo(logTag, "Empty response from server.")
                    emitter.tryOnError(
                        WorkspaceException(
                            errorType = ErrorType.HEADER_RESPONSE_ERROR
                        )
                    )
                }
            } catch (e: IOException) {
                logger.logInfo(logTag, "IOException while getting url header: " + e.message)
                emitter.tryOnError(
                    WorkspaceException(
                        cause = e,
                        errorType = ErrorType.HEADER_RESPONSE_ERROR
                    )
                )
            } finally {
                // Response is declared outside try so this block can release the connection; it
                // stays null when execute threw.
                response?.close()
            }
        }
    }

    /**
     * With fetchAccount false, params.url is treated as the discovery document URL directly; with
     * true, it is the account-records URL and the document URL comes from the parsed records.
     */
    override fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult> {
        logger.logInfo(logTag, "Starting Discovery flow")
        val client = httpClientProvider.httpClient

        // Optionally fetch the account records, then the Discovery Document
        val observable =
            if (discoveryDocumentParams.fetchAccount) {
                fetchAccountRecords(client, discoveryDocumentParams.url)
            } else {
                // the url already points to the discovery service, so account records are not fetched
                Observable.just(
                    DiscoveryDocumentResult(
                        discoveryService = DiscoveryService(
                            url = discoveryDocumentParams.url
                        )
                    )
                )
            }
        // flatMap starts the document request only after the first step emits; an error from the
        // account step propagates and the document is never requested. Passing it.discoveryService
        // keeps that service on the final result.
        return observable.flatMap {
            fetchDiscoveryDocument(
                client,
                it.discoveryService.url,
                it.discoveryService
            )
        }
    }

    /**
     * Emits a DiscoveryDocumentResult holding the parsed document, the optional service and the
     * instance-id header, or errors with DISCOVERY_DOC_NOT_FOUND.
     */
    fun fetchDiscoveryDocument(
        client: OkHttpClient,
        url: String,
        discoveryService: DiscoveryService?
    ): Observable<DiscoveryDocumentResult> {
        logger.logInfo(logTag, "Getting discovery document")
        return Observable.create<DiscoveryDocumentResult> { emitter ->

            var response: Response? = null

            try {
                // Fetching the Discovery doc
                val request = Builder.build(Builder.createObject().url(url))
                logger.logInfo(logTag, "Making request for discovery document")
                response = newCall(client, request).execute()
                // A non-2xx status takes the same error path as a null response.
                if (response != null && response.isSuccessful) {
                    // Got a valid response from fetching Discovery Doc.
                    val responseString = response.body()?.string()
                    val receivedHeaders = response.headers()
                    // Parse the Discovery Doc.
                    val discoveryDocument = DiscoveryDocumentParser(
                        responseString ?: ""
                    ).parse()

                    val discoveryResult = DiscoveryDocumentResult()
                    if (discoveryDocument.isValid()) {
                        logger.logInfo(logTag, "getting discovery doc success")
                        discoveryResult.ctxStoreDiscoveryDocument = discoveryDocument
                        // When no service is given, the result keeps whatever discoveryService
                        // DiscoveryDocumentResult() starts with.
                        if (discoveryService != null) {
                            discoveryResult.discoveryService = discoveryService
                        }
                        // Unlike getUrlHeader, a missing header is not an error here;
                        // storeFrontInstance is then null.
                        discoveryResult.storeFrontInstance = receivedHeaders[instanceIdHeader]
                        emitter.onNext(discoveryResult)
                        emitter.onComplete()
                    } else {
                        logger.logInfo(logTag, "getting discovery doc, doc is invalid")
                        // A 2xx response whose document fails validation is reported as
                        // XML_PARSING_ERROR, with the already-read body attached.
                        emitter.tryOnError(
                            WorkspaceException(
                                errorType = ErrorType.DISCOVERY_DOC_NOT_FOUND,
                                response = HttpResponse2(
                                    responseCode = response.code(),
                                    body = responseString,
                                    message = response.message(),
                                    responseHeader = response.headers().toMultimap(),
                                    responseType = ResponseType.XML_PARSING_ERROR
                                )
                            )
                        )
                    }
                } else {
                    // Got empty or non-successful response
                    logger.logInfo(logTag, "error while getting discovery doc: ${response?.message()}")
                    // Non-2xx or null responses become SERVER_ERROR; with a null response the code
                    // is 0 and the other fields are null. The body is read here for the first time
                    // in this branch.
                    emitter.tryOnError(
                        WorkspaceException(
                            errorType = ErrorType.DISCOVERY_DOC_NOT_FOUND,
                            response = HttpResponse2(
                                responseCode = response?.code() ?: 0,
                                body = response?.body()?.string(),
                                message = response?.message(),
                                responseHeader = response?.headers()?.toMultimap(),
                                responseType = ResponseType.SERVER_ERROR
                            )
                        )
                    )
                }
            } catch (e: IOException) {
                logger.logInfo(logTag, "IOException while getting discovery doc: ${e.message}")
                // Transport failures carry only the cause, with no HttpResponse attached.
                emitter.tryOnError(
                    WorkspaceException(
                        cause = e,
                        errorType = ErrorType.DISCOVERY_DOC_NOT_FOUND
                    )
                )
            } finally {
                response?.close()
            }
        }
    }

    /**
     * Emits a result whose discoveryService is the parsed account record, or errors with
     * ACCOUNT_RECORD_NOT_FOUND using the same XML_PARSING_ERROR versus SERVER_ERROR split as
     * fetchDiscoveryDocument.
     */
    fun fetchAccountRecords(client: OkHttpClient, url: String): Observable<DiscoveryDocumentResult> {
        logger.logInfo(logTag, "getting account records")
        return Observable.create<DiscoveryDocumentResult> { emitter ->
            val request = Builder.build(Builder.createObject().url(url))

            var response: Response? = null
            try {
                // The request is built before try, so an exception thrown while building it is not
                // caught by the IOException handler.
                response = newCall(client, request).execute()
                logger.logInfo(logTag, "making network request for account records")
                if (response != null && response.isSuccessful) {
                    // Got a valid response from Discovery
                    val responseString = response.body()?.string()
                    val accountRecord = AccountRecordsParser(
                        responseString ?: ""
                    ).parse()

                    if (accountRecord.isValid()) {
                        logger.logInfo(logTag, "getting account records success")
                        val discoveryResult = DiscoveryDocumentResult()
                        // The parsed record is itself the DiscoveryService; getUrl later reads its
                        // url to fetch the discovery document.
                        discoveryResult.discoveryService = accountRecord
                        // On success onNext is signalled, followed by onComplete.
                        emitter.onNext(discoveryResult)
                        emitter.onComplete()
                    } else {
                        logger.logInfo(logTag, "getting account records, record is invalid: ${response.message()}")
                        // Positional HttpResponse2 arguments follow the order responseCode, body,
                        // message, responseHeader, responseType, matching the named form used in
                        // fetchDiscoveryDocument.
                        emitter.tryOnError(
                            WorkspaceException(
                                errorType = ErrorType.ACCOUNT_RECORD_NOT_FOUND,
                                response = HttpResponse2(response.code(),
                                    responseString,
                                    response.message(),
                                    response.headers().toMultimap(),
                                    ResponseType.XML_PARSING_ERROR
                                )
                            )
                        )

                    }
                } else {
                    //Got empty or non-successful response
                    logger.logInfo(logTag, "error while getting account records: ${response?.message()}")
                    // Reached for a null response or a non-2xx status; for null, the code defaults
                    // to 0.
                    emitter.tryOnError(
                        WorkspaceException(
                            errorType = ErrorType.ACCOUNT_RECORD_NOT_FOUND,
                            response = HttpResponse2(response?.code() ?: 0,
                                response?.body()?.string(),
                                response?.message(),
                                response?.headers()?.toMultimap(),
                                ResponseType.SERVER_ERROR)

                        )
                    )
                }
            } catch (e: IOException) {
                logger.logInfo(logTag, "IOException while getting account records: ${e.message}")
                emitter.tryOnError(
                    WorkspaceException(cause = e, errorType = ErrorType.ACCOUNT_RECORD_NOT_FOUND)
                )
            } finally {
                // Closes the response on success, parse failure and error paths alike.
                response?.close()
            }
        }
    }

}
