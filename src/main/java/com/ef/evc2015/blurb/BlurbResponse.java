/*
 * Public fields pairing a blurb id with its translated text.
 */
package com.ef.evc2015.blurb;

/**
 * One translation of the blurb query service.
 */
public class BlurbResponse {
    public String id;
    public String translation;
}
