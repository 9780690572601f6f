/*
 * Adapts a component factory and its container into a Provider whose get calls the factory again
 * each time, with no caching. LazyProvider wraps one of these to keep the first result.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class ComponentProvider<T> implements Provider<T> {
    private final ComponentFactory<T> factory;
    private final ComponentContainer container;

    private ComponentProvider(ComponentFactory<T> componentFactory, ComponentContainer componentContainer) {
        this.factory = componentFactory;
        this.container = componentContainer;
    }

    public static <T> Provider<T> of(ComponentFactory<T> componentFactory, ComponentContainer componentContainer) {
        return new ComponentProvider(componentFactory, componentContainer);
    }

    @Override
    public final T get() {
        return this.factory.create(this.container);
    }
}
