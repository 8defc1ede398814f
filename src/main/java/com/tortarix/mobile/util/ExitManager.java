package com.tortarix.mobile.util;

/**
 * Back at the root exits only when pressed twice within EXIT_INTERVAL ms.
 */
public class ExitManager {
    static final long EXIT_INTERVAL = 2000;
    static ExitManager _manager;
    long lastPressAt = 0;

    public static synchronized ExitManager exitManager() {
        if (_manager == null) {
            _manager = new ExitManager();
        }
        return _manager;
    }

    public synchronized boolean shouldExit() {
        long now = System.currentTimeMillis();
        boolean exit = now - this.lastPressAt < EXIT_INTERVAL;
        this.lastPressAt = exit ? 0 : now;
        return exit;
    }
}
