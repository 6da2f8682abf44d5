/*
 * Sorts errors that RxJava could not deliver. It first unwraps an UndeliverableException, then
 * logs and drops IOException and InterruptedException. It logs NullPointerException,
 * IllegalArgumentException and IllegalStateException and passes them to the current thread's
 * uncaught exception handler. Any other error is only logged.
 */
package com.pelvaro.authmanagerlite

import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import java.io.IOException

object RxErrorHandler : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        handleError(throwable)
    }

    fun handleError(throwable: Throwable) {
        var error = throwable
        if (error is UndeliverableException) {
            // Log it, then go on with the wrapped cause.
            AppErrorHandler.logger.logError("RxJavaErrorHandler", "Undeliverable exception received " + error.message)
            // Requires a non-null cause, because this line throws if the cause is null.
            error = error.cause!!
        }

        // This check and the ones below test the unwrapped cause, so a wrapped IOException
        // produces two log lines and is then dropped.
        if (error is IOException) {
            AppErrorHandler.logger.logError("RxJavaErrorHandler", "IOException received " + error.message)
            return
        }
        if (error is InterruptedException) {
            AppErrorHandler.logger.logError("RxJavaErrorHandler", "InterruptedException received " + error.message)
            return
        }
        if (error is NullPointerException || error is IllegalArgumentException) {
            // log this but still crash
            AppErrorHandler.logger.logError("RxJavaErrorHandler", "NullPointerException or IllegalArgumentException received " + error.message)
            val currentThread = Thread.currentThread()
            // Hands the error to the handler directly instead of throwing it out of this consumer.
            currentThread.uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), error)
            return
        }
        if (error is IllegalStateException) {
            // log this but still crash
            AppErrorHandler.logger.logError("RxJavaErrorHandler", "IllegalStateException received " + error.message)
            val currentThread = Thread.currentThread()
            currentThread.uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), error)
            return
        }
        // Any error type not matched above is logged and swallowed.
        AppErrorHandler.logger.logError("RxJavaErrorHandler", "Undeliverable exception received, not sure what to do " + error.message)
        return
    }
}
