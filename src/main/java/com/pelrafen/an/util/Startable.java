/*
 * One-shot flag: isFirstRun returns true only on its first call after construction or clear, and
 * false after that.
 */
package com.pelrafen.an.util;

public class Startable {
    private boolean started = false;

    public boolean isFirstRun() {
        if (started) {
            return false;
        } else {
            started = true;
            return true;
        }
    }

    public boolean isStarted(){
        return started;
    }

    public void clear(){
        started=false;
    }
}
