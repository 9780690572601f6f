/*
 * Component factory that ignores the container passed to create and returns the value it was built
 * with on every call.
 */
package com.google.firebase.components;

final class ConstantFactory<T> implements ComponentFactory<T> {
    private final T value;

    private ConstantFactory(T t) {
        this.value = t;
    }

    public static <T> ComponentFactory<T> of(T t) {
        return new ConstantFactory(t);
    }

    @Override
    public final T create(ComponentContainer componentContainer) {
        return this.value;
    }
}
