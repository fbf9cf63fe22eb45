// Small stand-in for Fabric (io.fabric.sdk.android), which needs Google's servers and is not served here.
package io.fabric.sdk.android;

/** A component that {@link Fabric#with} starts. */
public abstract class Kit {
    /** Called once by {@link Fabric#with}. */
    protected void onStart(android.content.Context context) {
        android.util.Log.i("Fabric", getClass().getSimpleName() + " started (local stand-in, nothing is sent)");
    }
}
