package com.midero.homeschool.util

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The app's event bus: greenrobot's default bus, so posts also reach @Subscribe methods of
 * registered objects. The lambda forms keep one callback per event class (a later call replaces
 * the earlier one) and run it on the main thread.
 */
object EventBus {
    private val bus: org.greenrobot.eventbus.EventBus
        get() = org.greenrobot.eventbus.EventBus.getDefault()

    private val subscribers = HashMap<Class<*>, (Any) -> Unit>()
    private val stickyObservers = HashMap<Class<*>, (Any) -> Unit>()
    private val dispatcher = Dispatcher()

    fun post(event: Any) {
        bus.post(event)
    }

    fun postSticky(event: Any) {
        bus.postSticky(event)
    }

    /**
     * Runs the block once for a sticky event of this class, now if one is waiting, else when one
     * is posted. The sticky event is consumed, so it is not delivered again.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> observeSticky(clazz: Class<T>, block: (T) -> Unit) {
        ensureRegistered()
        stickyObservers[clazz] = block as (Any) -> Unit
        val sticky = bus.getStickyEvent(clazz)
        if (sticky != null) {
            deliverSticky(sticky)
        }
    }

    fun removeSticky(clazz: Class<*>) {
        bus.removeStickyEvent(clazz)
    }

    /** Runs the block for every event of this class posted from now on, until unsubscribe. */
    @Suppress("UNCHECKED_CAST")
    fun <T> subscribe(clazz: Class<T>, block: (T) -> Unit) {
        ensureRegistered()
        subscribers[clazz] = block as (Any) -> Unit
    }

    fun unsubscribe(clazz: Class<*>) {
        subscribers.remove(clazz)
    }

    private fun ensureRegistered() {
        if (!bus.isRegistered(dispatcher)) {
            bus.register(dispatcher)
        }
    }

    private fun deliverSticky(event: Any) {
        val block = stickyObservers.remove(event.javaClass) ?: return
        if (bus.getStickyEvent(event.javaClass) === event) {
            bus.removeStickyEvent(event)
        }
        block(event)
    }

    /** Receives every event posted on the bus and hands it to the lambda callbacks. */
    class Dispatcher internal constructor() {
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(event: Any) {
            subscribers[event.javaClass]?.invoke(event)
            if (stickyObservers.containsKey(event.javaClass) && bus.getStickyEvent(event.javaClass) === event) {
                deliverSticky(event)
            }
        }
    }
}
