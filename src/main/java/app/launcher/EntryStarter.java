package app.launcher;

/**
 * Starts the entry selected in the entry list.
 */
class EntryStarter implements Runnable {

    private MidletHost host;

    public EntryStarter(MidletHost host) {
        this.host = host;
    }

    public void run() {
        host.startEntry(MidletHost.getEntryList(host).getSelectedIndex());
    }
}
