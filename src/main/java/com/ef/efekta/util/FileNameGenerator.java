/*
 * Naming strategy for cache files; DiskFileCache uses an MD5-based one.
 */
package com.ef.efekta.util;

/**
 * Turns a uri into the file name it is stored under.
 */
public interface FileNameGenerator {
    String generate(String uri);
}
