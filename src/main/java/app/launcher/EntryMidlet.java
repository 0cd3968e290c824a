package app.launcher;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The base of the entry midlets. It is not a MIDlet itself: the suite's
 * MIDlet is the only one, and an entry's exit only stops its own slot.
 */
public abstract class EntryMidlet {

    private int slotIndex;

    protected EntryMidlet() {
        slotIndex = MidletHost.currentEntry;
    }

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    public final void notifyDestroyed() {
        MidletHost.instance.stopEntry(slotIndex);
    }

    public final boolean platformRequest(String url) throws ConnectionNotFoundException {
        return MidletHost.midletHost.platformRequest(url);
    }

    public final String getAppProperty(String key, int extraId, int lightId) {
        return MidletHost.midletHost.getAppProperty(key);
    }
}
