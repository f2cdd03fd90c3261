/*
 * Registers a custom String-to-InputStream model loader with Glide, placed ahead of the built-in
 * loaders. The factory builds the loader on top of Glide's own GlideUrl-to-InputStream loader. The
 * loader hands each string model on unchanged as the URL, together with a header set that is fixed
 * when the loader is built: an "auth" header holding the stored token when one exists, otherwise
 * no headers. The glideName value makes Glide's annotation processor generate the entry class as
 * ImageLoader, which the other helpers call.
 */
package com.dortazo.app.helpers;

import android.content.Context;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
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

@GlideModule(glideName = "ImageLoader")
public final class AuthGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide builder, Registry registry) {
        // prepend puts this factory before the default String loaders, so it is consulted first
        // for String models; Glide moves on to the other registered loaders for any model it does
        // not handle.
        registry.prepend(String.class, InputStream.class, new AuthUrlLoader.AuthUrlLoaderFactory(context));
    }

    private static class AuthUrlLoader extends BaseGlideUrlLoader<String> {

        Headers headers;

        LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder();

        AuthUrlLoader(ModelLoader<GlideUrl, InputStream> modelLoader, Context context) {
            super(modelLoader);
            // The token is read once, when Glide builds the loader, so a token saved or cleared
            // later is not reflected in the headers this instance returns.
            String authToken = AuthHelper.getAuthToken(context);
            if(authToken != null) {
                headers = headerBuilder.addHeader("auth", authToken).build();
            } else {
                headers = headerBuilder.build();
            }
        }

        @Nullable
        @Override
        protected Headers getHeaders(String model, int width, int height, Options options) {
            return headers;
        }

        @Override
        public boolean handles(String model) {
            return false;
        }

        @Override
        protected String getUrl(String model, int width, int height, Options options) {
            return model;
        }

        static class AuthUrlLoaderFactory implements ModelLoaderFactory<String, InputStream> {
            private Context context;

            AuthUrlLoaderFactory(Context context) {
                this.context = context;
            }

            @Override
            public ModelLoader<String, InputStream> build(MultiModelLoaderFactory factories) {
                // Fetching is delegated to whichever GlideUrl loader Glide has registered, so
                // networking and caching stay with Glide.
                ModelLoader<GlideUrl, InputStream> cachedModelLoader = factories.build(GlideUrl.class, InputStream.class);

                return new AuthUrlLoader(cachedModelLoader, context);
            }

            @Override
            public void teardown() {
            }
        }
    }
}
