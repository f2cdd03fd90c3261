package com.dortazo.app.http.exceptions;

import java.io.IOException;

/**
 * The backend's answer is not the expected JSON.
 */
public class ParseException2 extends IOException {

    public ParseException2(Throwable cause) {
        super(cause);
    }
}
