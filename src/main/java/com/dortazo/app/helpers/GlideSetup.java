package com.dortazo.app.helpers;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

public final class GlideSetup extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Register our AuthUrlLoader for String models (URLs)
        registry.prepend(String.class, InputStream.class, new AuthUrlLoader.AuthUrlLoaderFactory(context));
    }

    /**
     * A URL loader that sends the auth header with each request
     */
    private static class AuthUrlLoader extends BaseGlideUrlLoader<String> {

        /**
         * Header constants
         */
        public final static String AUTH_HEADER = "auth";
        LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
        Headers headers;


        /**
         * @param concreteLoader loader for the resulting GlideUrl
         * @param context Context used to read the auth token
         */
        AuthUrlLoader(ModelLoader<GlideUrl, InputStream> concreteLoader, Context context) {
            super(concreteLoader);
            // The token is read only once, here, so this loader keeps sending whatever value it
            // had when it was built. Later token changes reach requests only through a newly built
            // loader.
            String token = AuthHelper.getAuthToken(context);
            // With no token, the headers are built empty and requests go out without the auth
            // entry.
            if (token != null) {
                LazyHeaders.Builder builder = headersBuilder;
                builder.addHeader(AUTH_HEADER, token);
                headers = builder.build();
            } else headers = headersBuilder.build();
        }


        /**
         * Returns the headers built in the constructor
         */
        @Override
        protected Headers getHeaders(String model, int width, int height, Options options) {
            // Every model and size gets the same Headers instance built in the constructor.
            return headers;
        }


        /**
         * Uses the model itself as the URL
         */
        @Override
        protected String getUrl(String model, int width, int height, Options options) {
            // The model string is passed through unchanged, so it must already be a complete URL.
            return model; // No cleanup needed
        }


        /**
         * Declines every model
         */
        @Override
        public boolean handles(String model) {
            return false;
        }


        /**
         * Factory class for creating AuthUrlLoader
         */
        static class AuthUrlLoaderFactory implements ModelLoaderFactory<String, InputStream> {
            private Context context;


            /**
             * @param context Context
             */
            AuthUrlLoaderFactory(Context context) {
                this.context = context;
            }


            /**
             * Supply loader
             *
             * @param multiFactory MultiModelLoaderFactory
             * @return AuthUrlLoader
             */
            @Override
            public ModelLoader<String, InputStream> build(MultiModelLoaderFactory multiFactory) {
                // This loader only supplies the URL and headers; the GlideUrl loader obtained here
                // performs the actual fetch.
                ModelLoader<GlideUrl, InputStream> concreteLoader = multiFactory.build(GlideUrl.class, InputStream.class);
                // Each build reads the token again through the stored context.
                return new AuthUrlLoader(concreteLoader, context);
            }

            @Override
            public void teardown() {
                // Nothing to release
            }
        }
    }
}
