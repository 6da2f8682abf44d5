package com.pelvaro.authmanagerlite.common

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * This class provides mechanism for components to subscribe and receive a certain type of event published
 * so that the subscriber components does not need to take a hard dependency on the component publishing
 * the event.
 */
object EventBus {

    /**
     * A PublishSubject replays nothing: subscribers receive only events published after they
     * subscribe.
     */
    private val publisher: PublishSubject<Any> = PublishSubject.create<Any>()

    fun <T> observe(eventType: Class<T>): Observable<T> {
        // Filtering is by instance check, so subscribers to a supertype also receive subclass
        // events.
        return publisher.ofType(eventType)
    }

    fun publish(event: Any) {
        publisher.onNext(event)
    }
}
