package launcher;

import app.launcher.EntryListener;
import app.launcher.MidletHost;

import java.util.Timer;

/**
 * An entry's timer. It is cancelled when the entry that made it is stopped.
 */
public class Scheduler extends Timer implements EntryListener {

    public Scheduler(int extraId, int lightId) {
        MidletHost.addEntryListener(MidletHost.instance.findEntryIndex(extraId, lightId), this);
    }
}
