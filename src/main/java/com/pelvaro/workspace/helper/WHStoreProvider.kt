/*
 * Pulls store information through use cases resolved from Koin by qualifier name: the store's auth
 * type, either asynchronously or by blocking, and the store discovery document. Both async methods
 * pass an observer to ObservableTask.execute and report to the caller's callback from onNext or
 * onError, while onComplete only logs. parseAuthType reduces the auth result to one of two enum
 * values, so a failed lookup reaches the caller as a success carrying UNDEFINED. Discovery
 * failures, by contrast, reach the callback as Result.Failure holding a WorkspaceException.
 */
package com.pelvaro.workspace.helper

import android.os.Looper
import android.os.NetworkOnMainThreadException
import com.pelvaro.workspace.helper.common.ErrorType
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.workspace.helper.common.ObservableTask
import com.pelvaro.workspace.helper.common.WorkspaceException
import com.pelvaro.workspace.helper.model.CtxStoreAuthType
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocumentCallback
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.IWHProvider
import com.pelvaro.workspace.helper.model.Result
import io.reactivex.observers.DisposableObserver
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named

class WHStoreProvider : WHKoinComponent, IWHProvider {
    private val tag = "WHProvider"
    private val logger by inject<Logger2>()

    /**
     * Any non-blank value maps to CIPDSAUTH, whatever its content. Null, empty or whitespace-only
     * maps to UNDEFINED: "x" gives CIPDSAUTH, while "  " gives UNDEFINED.
     */
    private fun parseAuthType(type: String?): CtxStoreAuthType {
        return if (!type.isNullOrBlank()) CtxStoreAuthType.CIPDSAUTH else CtxStoreAuthType.UNDEFINED
    }

    override fun authenticationTypeForStoreAsync(
        url: String,
        callback: CtxStoreAuthTypeCallback
    ) {

        val authTypeUseCase: ObservableTask<String, String> =
            get(
                named("urlHeaderUseCaseName")
            )

        authTypeUseCase.execute(url, object : DisposableObserver<String>() {
            override fun onNext(result: String) {
                logger.logInfo(tag, "Auth type successfully fetched. ")
                val type = parseAuthType(result)
                callback.onAuthTypeFetched(Result.Success(type))
            }

            // The error is not forwarded. The callback gets Result.Success(UNDEFINED), the same
            // result a blank value produces, so callers cannot tell a failed fetch from a store
            // without that value.
            override fun onError(e: Throwable) {
                logger.logInfo(tag, "Unable to fetch auth type.")
                callback.onAuthTypeFetched(Result.Success(CtxStoreAuthType.UNDEFINED))
            }

            override fun onComplete() {
                logger.logInfo(tag, "Auth type successfully completed. ")
            }
        })
    }


    override fun authenticationTypeForStoreSync(
        url: String
    ): Result.Success<CtxStoreAuthType> {

        // This guard runs before the use case is resolved. On the main looper the method throws
        // NetworkOnMainThreadException instead of blocking the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Calling sync API on main thread
            logger.logError(tag, "!@ Calling sync API on main thread")
            throw NetworkOnMainThreadException()
        }

        val authTypeUseCase: ObservableTask<String, String> =
            get(
                named("urlHeaderUseCaseName")
            )

        // blockingLast waits for the observable to finish and returns its last emission. An error
        // from the use case is rethrown here, and because no default value is given, a stream that
        // completes empty throws NoSuchElementException.
        val result = authTypeUseCase.observe(url).blockingLast()

        return Result.Success(parseAuthType(result))
    }

    override fun doStoreDiscoveryForStoreURL(
        url: String,
        callback: CtxStoreDiscoveryDocumentCallback
    ) {

        val discoveryRequest = DiscoveryDocumentParams(url, "", true)
        val discoverUseCase: ObservableTask<DiscoveryDocumentParams, DiscoveryDocumentResult> =
            get(
                named("discoveryUseCaseName")
            )

        discoverUseCase.execute(discoveryRequest, object : DisposableObserver<DiscoveryDocumentResult>() {
            override fun onNext(discoveryDocument: DiscoveryDocumentResult) {
                callback.onDiscoveryDocumentFetched(Result.Success(discoveryDocument.ctxStoreDiscoveryDocument!!))
                logger.logInfo(tag, "doc successfully fetched ")
            }

            override fun onError(e: Throwable) {
                logger.logInfo(tag, "Discovery Use case failed:" + e.message)
                // A WorkspaceException is passed on unchanged. Any other throwable is wrapped with
                // UNKNOWN_ERROR, so the Failure given to the callback always holds a
                // WorkspaceException.
                val errorType = when (e) {
                    is WorkspaceException -> e.errorType
                    else -> ErrorType.UNKNOWN_ERROR
                }
                callback.onDiscoveryDocumentFetched(Result.Failure(e as? WorkspaceException ?: WorkspaceException(e, errorType = errorType)))
            }

            override fun onComplete() {
                logger.logInfo(tag, "discovery use case completed")
            }
        })
    }
}
