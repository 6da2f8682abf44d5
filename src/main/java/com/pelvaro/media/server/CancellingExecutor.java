package com.pelvaro.media.server;

import com.pelvaro.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor stands for a pool of threads that executes tasks in Executor.
 * It is not possible to cancel a thread programmatically once it has started.
 * This class keeps a note of the runnables that it fires.
 */
class CancellingExecutor extends ThreadPoolExecutor {

    private final List<Object> list;

    public CancellingExecutor(int corePoolSize, int maximumPoolSize,
                              long keepAliveTime, TimeUnit unit,
                              BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        list = Collections.synchronizedList(new ArrayList<Object>(maximumPoolSize));
    }

    public CancellingExecutor(int corePoolSize, int maximumPoolSize,
                              long keepAliveTime, TimeUnit unit,
                              BlockingQueue<Runnable> workQueue,
                              ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        list = Collections.synchronizedList(new ArrayList<Object>(maximumPoolSize));
    }

    public CancellingExecutor(int corePoolSize, int maximumPoolSize,
                              long keepAliveTime, TimeUnit unit,
                              BlockingQueue<Runnable> workQueue,
                              RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
        list = Collections.synchronizedList(new ArrayList<Object>(maximumPoolSize));
    }

    public CancellingExecutor(int corePoolSize, int maximumPoolSize,
                              long keepAliveTime, TimeUnit unit,
                              BlockingQueue<Runnable> workQueue,
                              ThreadFactory threadFactory,
                              RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        list = Collections.synchronizedList(new ArrayList<Object>(maximumPoolSize));
    }

    /*
     * Creates a thread pool so that cancel can be accessed from the ThreadPoolExecutor.
     */
    public static ExecutorService newFixedThreadPool(int nThreads) {
        return new CancellingExecutor(nThreads, nThreads,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);

    }

    /*
     * Execute when a paricular threads completes. Remove the thread from the list.
     */
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        synchronized (list) {
            if (list.remove(r)) {
                Log.d("SocketTask", "Connection Count:" + Integer.toString(list.size()));
            }
        }
    }

    /**
     * Add the thread to the list.
     * If the task is instance of cancellable task, then a new runnable task is created and added to the list.
     */
    @SuppressWarnings("unchecked")
    protected <T> RunnableFuture<T> newTaskFor(final Callable<T> callable) {
        if (callable instanceof CancellableTask) {
            RunnableFuture<T> result = ((CancellableTask<T>) callable).newTask();
            synchronized (list) {
                list.add(result);
                Log.d("SocketTask", "Connection Count:" + Integer.toString(list.size()));
            }
            return result;
        } else {
            return super.newTaskFor(callable);
        }
    }

    /*
     * Cancel all threads when executor is shutdown
     */
    public void shutdown() {
        Log.d("SocketTask", "Start shutting down all connections");
        synchronized (list) {
            for (int i = 0; i < list.size(); ++i)
                ((RunnableFuture) list.get(i)).cancel(true);
        }
        this.shutdownNow();
        try {
            this.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("SocketTask", "Done shutting down all connections");

    }

}
