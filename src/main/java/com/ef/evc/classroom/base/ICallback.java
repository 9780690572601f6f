/*
 * Generic two-outcome callback; success and failure both deliver a value of type T.
 */
package com.ef.evc.classroom.base;

public interface ICallback<T> {
    void onSuccess(T result);

    void onFailure(T result);
}
