/*
 * Static entry point that forwards each io and ui call to the current provider. Because provider
 * is read on every call, assigning a different ISchedulerProvider, for example in tests, affects
 * all later calls.
 */
package com.ef.evc.sdk.utils

import io.reactivex.Scheduler

class SchedulerProvider {

    companion object {
        @JvmStatic
        var provider: ISchedulerProvider = NormalSchedulerProvider()

        @JvmStatic
        fun io(): Scheduler {
            return provider.io()
        }

        @JvmStatic
        fun ui(): Scheduler {
            return provider.ui()
        }
    }
}
