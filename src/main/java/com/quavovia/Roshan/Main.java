package com.quavovia.Roshan;

import app.launcher.EntryDisplay;
import app.launcher.EntryMidlet;

/**
 * The Roshan entry: it creates the client's canvas, which shows itself.
 */
public class Main extends EntryMidlet {

    public EntryDisplay display;
    private MainCanvas canvas;

    protected void startApp() {
        // startApp can run again after a pause; the canvas is made only once.
        if (canvas == null) {
            display = EntryDisplay.create(this);
            canvas = new MainCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
