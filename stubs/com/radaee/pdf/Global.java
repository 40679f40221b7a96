// Stand-in for the licensed PDF engine's entry point (com.radaee.pdf.Global): no license here, so
// Init always refuses and the app uses the system's PDF support.
package com.radaee.pdf;

import android.content.ContextWrapper;

public final class Global {
    private Global() {
    }

    /** Loads and licenses the engine for the app; false: not licensed. */
    public static boolean Init(ContextWrapper app) {
        return false;
    }
}
