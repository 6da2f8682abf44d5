package com.pelvaro.authmanagerlite.common.logging

/**
 * This class provides an event interface for any component that wants to notify or
 * publish any update to the interested other components. Any component defining a new event
 * could implement this interface to enforce a common structure for the event.
 */
interface Event<T> {
    /**
     * T is the payload type each event chooses.
     */
    fun getPayload(): T
}
