package com.google.firebase.components;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.firebase.inject.Provider;

public abstract class ComponentUtils {
    @KeepForSdk
    public static Object getComponent(ComponentContainer componentContainer, Class clazz) {
        // This returns null when the container has no provider for clazz. Otherwise it returns
        // whatever the provider yields, which may itself be null.
        Provider provider = componentContainer.getProvider(clazz);
        if (provider == null) {
            return null;
        }

        return provider.get();
    }
}
