package com.midero.toolkit.thirdparty.reactivex

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object RxHelper {
    /** Runs [task] on the io scheduler and delivers its result (or error) to [observer] on the main thread. */
    @JvmStatic
    fun <T> execute(task: () -> T, observer: RxObserver<T>) {
        Observable.fromCallable<T> { task() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }
}
