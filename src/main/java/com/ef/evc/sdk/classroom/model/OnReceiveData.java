/*
 * Holds a received payload of generic type T with the topic it came on.
 */
package com.ef.evc.sdk.classroom.model;

import android.support.annotation.Keep;

@Keep
public class OnReceiveData<T> {
    public T data;
    public Params params;


    @Keep
    public static class Params {
        public String topic;
    }
}
