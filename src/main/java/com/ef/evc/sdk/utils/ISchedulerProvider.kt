/*
 * Interface of two methods, each handing out an RxJava Scheduler.
 */
package com.ef.evc.sdk.utils

import io.reactivex.Scheduler

interface ISchedulerProvider {
    fun ui(): Scheduler

    fun io(): Scheduler
}
