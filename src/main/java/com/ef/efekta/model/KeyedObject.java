/*
 * Single-method contract exposing the string key that identifies an implementing object.
 */
package com.ef.efekta.model;

/**
 * An object identified by a string key.
 */
public interface KeyedObject {
    String getKey();
}
