package app.launcher;

import java.util.TimerTask;

/**
 * Runs when the hot key has been held for the entry's delay: it brings the
 * entry list back.
 */
class LightTask extends TimerTask {

    public void run() {
        synchronized (MidletHost.getLightTimer()) {
            MidletHost.setLightTask(null);
        }
        MidletHost.instance.pauseEntry(MidletHost.currentEntry);
    }
}
