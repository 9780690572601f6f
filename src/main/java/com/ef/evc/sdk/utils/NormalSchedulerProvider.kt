/*
 * Supplies the production schedulers: ui work runs on the Android main thread and io work on
 * RxJava's shared io pool.
 */
package com.ef.evc.sdk.utils

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NormalSchedulerProvider : ISchedulerProvider {
    override fun ui(): Scheduler {
        return AndroidSchedulers.mainThread()
    }

    override fun io(): Scheduler {
        return Schedulers.io()
    }
}
