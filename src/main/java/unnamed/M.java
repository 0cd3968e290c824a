package unnamed;

import app.launcher.MidletHost;

import javax.microedition.midlet.MIDlet;

/**
 * The suite's MIDlet. It creates the {@link MidletHost} and passes the
 * lifecycle calls on to it.
 */
public class M extends MIDlet {

    private MidletHost host;

    public M() {
        host = new MidletHost(this);
    }

    protected void startApp() {
        host.startApp();
    }

    protected void pauseApp() {
        host.pauseApp();
    }

    protected void destroyApp(boolean unconditional) {
        host.destroyApp(unconditional);
    }
}
