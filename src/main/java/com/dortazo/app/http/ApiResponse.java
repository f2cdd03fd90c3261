package com.dortazo.app.http;

/**
 * The envelope of every backend answer: {"Data": {...}}.
 */
public class ApiResponse<T> {

    public T Data;
}
