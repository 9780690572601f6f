/*
 * Returns the trampoline scheduler for both ui and io, so Rx chains run synchronously and in order
 * on the calling thread.
 */
package com.ef.evc.sdk.utils

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

class TestSchedulerProvider: ISchedulerProvider {
    override fun ui(): Scheduler {
        return Schedulers.trampoline()
    }

    override fun io(): Scheduler {
        return Schedulers.trampoline()
    }
}
