package com.example.caiyi.network;

/**
 * An HTTP status or a body business code, with the server's message.
 */
public class ApiException extends Exception {

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public boolean isUnauthorized() {
        return code == 401 || code == 403;
    }
}
