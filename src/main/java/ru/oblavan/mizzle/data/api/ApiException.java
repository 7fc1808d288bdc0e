package ru.oblavan.mizzle.data.api;

/** A failed OpenVK call: the HTTP status or the API's error_code, 0 when there is none. */
public final class ApiException extends Exception {
    private final int code;

    public ApiException(String message) {
        this(0, message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
