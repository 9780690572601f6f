/*
 * Turns the outcome of a Retrofit call into the class's result codes and hands the code to a
 * SingleAction, which is skipped when null. Both handlers share mapHttpCode, so a status maps the
 * same way whether it arrives as a Response or as an HttpException.
 */
package com.ef.evc2015;

import retrofit2.Response;
import retrofit2.HttpException;

/**
 * Base of the app's web services: the result codes handed to their callers and the mapping of a
 * Retrofit response or error to one of them.
 */
public class BaseWebService {

    public static final int SUCCESS_CODE = 0;
    public static final int INVALID_NETWORK = 400;
    public static final int NOT_LOGIN = 401;
    public static final int INVALID_TOKEN = 403;
    public static final int INNER_SERVER_ERROR = 500;
    public static final int INVALID_USERNAME_PASSWORD = 1001;

    protected int retryTimes = 3;
    protected int errorCode;

    public interface SingleAction<T> {
        void invoke(T t);
    }

    /**
     * A null response (no HTTP answer at all) counts as a server error; a 2xx response is
     * SUCCESS_CODE; 401 and 403 keep their codes; any other status is a server error.
     */
    protected void handleServiceRequestErrorWithResponse(Response<?> response, SingleAction<Integer> action) {
        int code;
        if (response == null) {
            code = INNER_SERVER_ERROR;
        } else if (response.isSuccessful()) {
            code = SUCCESS_CODE;
        } else {
            code = mapHttpCode(response.code());
        }
        if (action != null) {
            action.invoke(code);
        }
    }

    /**
     * An HTTP error of an Observable call is mapped like a response; any other error (no
     * connection, timeout, unreadable body) is a network error.
     */
    protected void handleServiceRequestErrorWithException(Throwable t, SingleAction<Integer> action) {
        // An HTTP 400 from a server becomes 500 through mapHttpCode, so callers only see 400 for
        // failures that are not HttpExceptions.
        int code = INVALID_NETWORK;
        if (t instanceof HttpException) {
            code = mapHttpCode(((HttpException) t).code());
        }
        if (action != null) {
            action.invoke(code);
        }
    }

    private static int mapHttpCode(int httpCode) {
        // Only 401 and 403 pass through unchanged; 404 and 502, for example, both become 500.
        if (httpCode == NOT_LOGIN || httpCode == INVALID_TOKEN) {
            return httpCode;
        }
        return INNER_SERVER_ERROR;
    }
}
