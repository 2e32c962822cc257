/* Stand-in for the Fabric/Crashlytics crash-report service, which is not served: it reports nothing. */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    /** Starts the given kits; the stand-in starts none. */
    public static void with(Context context, Object... kits) { }
}
