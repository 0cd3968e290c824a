package com.quavovia.Roshan;

import java.util.TimerTask;

/**
 * Runs when the reconnect delay after a lost connection has passed.
 */
public class ReconnectTask extends TimerTask {

    private Config config;

    public ReconnectTask(Config config) {
        this.config = config;
    }

    public void run() {
        config.start();
    }
}
