// Stand-in for Fabric: starting the kits does nothing; nothing is reported.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    /**
     * The kits are ignored here and each call gives a new object, unlike Fabric, which starts
     * them.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
