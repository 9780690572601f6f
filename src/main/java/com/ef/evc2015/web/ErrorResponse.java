package com.ef.evc2015.web;

/**
 * Error body of a kids API call answered with HTTP 409; subStatus tells why (e.g. -202 class not
 * started, -203 class expired).
 */
public class ErrorResponse {
    public int subStatus;
}
