package com.dortazo.app.http.exceptions;

import java.io.IOException;

/**
 * The backend's answer is not the expected JSON.
 */
public class ParseException extends IOException {

    public ParseException(Throwable cause) {
        super(cause);
    }
}
