package com.midero.homeschool.main.ui.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Registers its owner on the greenrobot bus from ON_CREATE to ON_DESTROY. An owner without any
 * @Subscribe method is not registered (greenrobot refuses such subscribers).
 * onEvent runs its block at once while the owner is started; otherwise it is kept and run at the
 * next ON_START (dropped at ON_DESTROY).
 */
class EventbusObserver : LifecycleEventObserver {
    private var owner: LifecycleOwner? = null
    private val pending = mutableListOf<Pair<Any, (Any) -> Unit>>()

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                owner = source
                if (hasSubscriberMethods(source.javaClass) && !EventBus.getDefault().isRegistered(source)) {
                    EventBus.getDefault().register(source)
                }
            }
            Lifecycle.Event.ON_START -> {
                val events = ArrayList(pending)
                pending.clear()
                events.forEach { (e, block) -> block(e) }
            }
            Lifecycle.Event.ON_DESTROY -> {
                pending.clear()
                if (EventBus.getDefault().isRegistered(source)) {
                    EventBus.getDefault().unregister(source)
                }
                owner = null
            }
            else -> {
            }
        }
    }

    fun onEvent(event: Any, block: (Any) -> Unit) {
        val state = owner?.lifecycle?.currentState
        if (state == null || state.isAtLeast(Lifecycle.State.STARTED)) {
            block(event)
        } else if (state != Lifecycle.State.DESTROYED) {
            pending.add(Pair(event, block))
        }
    }

    fun <T : Any> findSticky(event: T): T? {
        return EventBus.getDefault().getStickyEvent(event.javaClass)
    }

    fun <T : Any> removeSticky(event: T) {
        EventBus.getDefault().removeStickyEvent(event)
    }

    private fun hasSubscriberMethods(clazz: Class<*>): Boolean {
        var c: Class<*>? = clazz
        while (c != null && !c.name.startsWith("android") && !c.name.startsWith("java")) {
            if (c.declaredMethods.any { it.isAnnotationPresent(Subscribe::class.java) }) {
                return true
            }
            c = c.superclass
        }
        return false
    }
}
