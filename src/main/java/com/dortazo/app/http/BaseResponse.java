package com.dortazo.app.http;

public class BaseResponse {

    public static final int STATUS_CODE_OK = 100;

    public int statusCode;
}
