// Stand-in for the debug drawer library (not served): only what this app calls, written from its callers.
package io.jaldenia.debugdrawer;

/**
 * The app keeps a field of this type but never builds one; the drawer's modules are not rebuilt,
 * so starting and stopping have nothing to do.
 */
public class DebugDrawer {

    public void onStart() {
    }

    public void onStop() {
    }
}
