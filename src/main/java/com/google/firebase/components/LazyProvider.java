/*
 * Provider that calls the wrapped factory only on the first get and returns that same object
 * afterwards.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class LazyProvider<T> implements Provider<T> {
    /**
     * A private sentinel marks the unset state instead of null, so a factory that returns null is
     * still called only once.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Object value = UNINITIALIZED;
    private volatile Provider<T> delegate;

    LazyProvider(ComponentFactory<T> componentFactory, ComponentContainer componentContainer) {
        this.delegate = ComponentProvider.of(componentFactory, componentContainer);
    }

    @Override
    public final T get() {
        // double-checked lazy initialization; the delegate is released once used
        if (this.value == UNINITIALIZED) {
            synchronized (this) {
                if (this.value == UNINITIALIZED) {
                    this.value = this.delegate.get();
                    // The value is written before the delegate is dropped. A thread that still
                    // sees the sentinel reaches the inner check under the lock, finds the value
                    // set, and never touches the nulled delegate.
                    this.delegate = null;
                }
            }
        }

        return (T) this.value;
    }
}
