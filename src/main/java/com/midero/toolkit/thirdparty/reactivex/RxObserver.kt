package com.midero.toolkit.thirdparty.reactivex

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

/** An Observer from callbacks. Without [onError] errors are printed; [onComplete] also runs after an error. */
class RxObserver<T>(
    private val next: Consumer<T>,
    private val onError: Consumer<Throwable>? = null,
    private val onComplete: Action? = null
) : Observer<T> {
    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) = next.accept(t)

    override fun onError(e: Throwable) {
        if (onError != null) onError.accept(e) else e.printStackTrace()
        onComplete?.run()
    }

    override fun onComplete() {
        onComplete?.run()
    }
}
