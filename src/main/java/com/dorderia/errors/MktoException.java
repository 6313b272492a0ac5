/*
 * A checked throwable that carries a message, plus an optional numeric code and type string. The
 * code defaults to 0 and the type to null when the constructor omits them.
 */
package com.dorderia.errors;

public class MktoException extends Throwable {
    public int errorCode = 0;
    public String errorType;

    public MktoException(String msg) {
        super(msg);
    }

    public MktoException(String msg, String type, int code) {
        super(msg);
        errorType = type;
        errorCode = code;
    }

    public MktoException(String msg, int code) {
        super(msg);
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }
}
