package app.launcher;

/**
 * Told when the entry it was added for has been stopped.
 * @see MidletHost#addEntryListener
 */
public interface EntryListener {

    void cancel();
}
