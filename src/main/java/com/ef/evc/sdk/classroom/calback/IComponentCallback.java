/*
 * Base component listener, generic in its connect payload. Both methods have empty defaults, so
 * implementers override only what they need.
 */
package com.ef.evc.sdk.classroom.calback;

import com.ef.evc.sdk.classroom.model.ComponentErrorType;

public interface IComponentCallback<T> {
    default void onConnected(T data) {

    }

    default void onError(ComponentErrorType componentErrorType, String message) {

    }
}
