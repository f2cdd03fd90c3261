package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class LazyProvider<T> implements Provider<T> {
    /**
     * This sentinel differs from every component value, so a component that creates null still
     * counts as initialized.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Provider<T> initializer;
    private volatile Object value;

    LazyProvider(Component<T> component, ComponentContainer componentContainer) {
        this.value = UNINITIALIZED;
        this.initializer = () -> {
            return component.create(componentContainer);
        };
    }

    // Double-checked locking; the initializer is released once the value exists
    @Override
    public final T get() {
        Object valueLocal = this.value;
        if (valueLocal == UNINITIALIZED) {
            synchronized (this) {
                // Read again under the lock so that a thread which waited does not create the
                // component a second time.
                valueLocal = this.value;
                if (valueLocal == UNINITIALIZED) {
                    valueLocal = this.initializer.get();
                    this.value = valueLocal;
                    // initializer is read only while value is UNINITIALIZED, which can no longer
                    // happen after this point.
                    this.initializer = null;
                }
            }
        }

        return (T) valueLocal;
    }
}
