// Stand-in for Fabric (io.fabric.sdk.android), the crash-reporting kit host: starts no kit.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * This takes any objects and returns nothing, whereas Fabric's with takes kits and returns the
     * Fabric instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
