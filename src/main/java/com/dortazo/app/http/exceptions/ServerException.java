package com.dortazo.app.http.exceptions;

import java.io.IOException;

/**
 * The backend refused the token (HTTP 401 or 403).
 */
public class ServerException extends IOException {

    public ServerException(String message) {
        super(message);
    }
}
