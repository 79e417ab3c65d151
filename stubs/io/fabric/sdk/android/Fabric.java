// Stand-in for Crashlytics/Fabric (sends to a crash-report service): keeps keys and logs in memory and writes them to the log.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Fabric {
    private static volatile Fabric instance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    /** Starts the kits; the first call wins, as later ones find Fabric already set up. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric(new ArrayList<>(Arrays.asList(kits)));
            for (Kit kit : kits) kit.onStart(context.getApplicationContext());
        }
        return instance;
    }

    /** The started kit of that class, or null. */
    public static <T extends Kit> T getKit(Class<T> type) {
        Fabric fabric = instance;
        if (fabric != null) for (Kit kit : fabric.kits) if (type.isInstance(kit)) return type.cast(kit);
        return null;
    }
}
