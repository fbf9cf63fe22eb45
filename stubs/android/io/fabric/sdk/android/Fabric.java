// Small stand-in for Fabric (io.fabric.sdk.android), which needs Google's servers and is not served here.
package io.fabric.sdk.android;

import android.content.Context;

/** Starts the given kits once per process; later calls return the same instance. */
public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                kit.onStart(context.getApplicationContext());
            }
        }
        return singleton;
    }
}
