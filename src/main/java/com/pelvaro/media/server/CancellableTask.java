package com.pelvaro.media.server;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

/*
 * This interface is used to cancel threads of the CancellingExecutor
 * implements Callable which is used to run threads since a future returns it as an argument
 * and its does not make sense to give Runnable as an argument.
 */
interface CancellableTask<T> extends Callable<T> {
    RunnableFuture<T> newTask();
}
