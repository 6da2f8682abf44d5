/*
 * Lets subclasses define work as an observable per parameter while this base decides threading. A
 * single disposable field holds the subscription.
 */
package com.pelvaro.workspace.helper.common

import com.pelvaro.workspace.helper.WHKoinComponent
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import org.koin.core.inject
import org.koin.core.qualifier.named

abstract class ObservableTask<T, U> : WHKoinComponent {
    private val subscribeScheduler: Scheduler by inject(named("defaultIOScheduler"))
    private val observeScheduler: Scheduler by inject(named("defaultAndroidMainThread"))

    private var disposable: Disposable? = null

    protected abstract fun createObservable(param: T): Observable<U>

    /**
     * Subscribes on the injected IO scheduler and delivers results on the main-thread scheduler;
     * each call overwrites the stored disposable without disposing the previous one.
     */
    open fun execute(param: T, observer: DisposableObserver<U>) {
        disposable = createObservable(param)
            .subscribeOn(subscribeScheduler)
            .observeOn(observeScheduler)
            .subscribeWith(observer)
    }

    /**
     * Returns the bare observable with no schedulers applied, leaving threading to the caller.
     */
    open fun observe(param: T): Observable<U> = createObservable(param)
}
