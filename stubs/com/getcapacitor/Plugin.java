// Stand-in for Capacitor's runtime (not on Maven Central): the base class of a plugin.
package com.getcapacitor;

public class Plugin {

    private Bridge bridge;

    public Bridge getBridge() {
        return bridge;
    }

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }
}
