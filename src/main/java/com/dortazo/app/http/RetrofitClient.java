package com.dortazo.app.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortazo.app.R;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.exceptions.ParseException;
import com.dortazo.app.http.exceptions.ServerException;
import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds ApiService instances. The base URL is the system property "backend.url" if set, else the
 * string resource backend_url. The token goes in the "auth" header; a 401/403 answer fails the call
 * with ServerException and a body that is not the expected JSON with ParseException.
 */
public class RetrofitClient {

    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Callbacks run on the main thread.
     */
    public static <S> S createService(Context context, Class<S> serviceClass, String token) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return createService(context, serviceClass, token, null, new Executor() {
            @Override
            public void execute(Runnable command) {
                mainHandler.post(command);
            }
        });
    }

    public static <S> S createService(Context context, Class<S> serviceClass, String token, PausableHandler handler) {
        return createService(context, serviceClass, token, null, handler);
    }

    /**
     * Callbacks are posted on the handler, and wait while it is paused.
     */
    public static <S> S createService(Context context, Class<S> serviceClass, String token, Map<String, String> headers, final PausableHandler handler) {
        return createService(context, serviceClass, token, headers, new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.postWhenResumed(command);
            }
        });
    }

    public static <S> S createService(Context context, Class<S> serviceClass, final String token, final Map<String, String> headers, Executor callbackExecutor) {
        OkHttpClient client = httpClient.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder request = chain.request().newBuilder();
                if (token != null)
                    request.header("auth", token);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet())
                        request.header(header.getKey(), header.getValue());
                }
                Response response = chain.proceed(request.build());
                if (response.code() == 401 || response.code() == 403) {
                    response.close();
                    throw new ServerException("The server refused the token: HTTP " + response.code());
                }
                return response;
            }
        }).build();

        String baseUrl = System.getProperty("backend.url");
        if (baseUrl == null)
            baseUrl = context.getString(R.string.backend_url);

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(new CheckedGsonConverterFactory())
                .callbackExecutor(callbackExecutor)
                .build()
                .create(serviceClass);
    }

    /**
     * Gson, with a JSON error turned into ParseException so that it reaches onFailure (or the
     * IOException catch of an execute() caller).
     */
    private static class CheckedGsonConverterFactory extends Converter.Factory {

        private final GsonConverterFactory gson = GsonConverterFactory.create();

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            final Converter<ResponseBody, ?> converter = gson.responseBodyConverter(type, annotations, retrofit);
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody body) throws IOException {
                    try {
                        return converter.convert(body);
                    } catch (JsonParseException | MalformedJsonException | EOFException e) {
                        throw new ParseException(e);
                    }
                }
            };
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
            return gson.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
        }
    }
}
