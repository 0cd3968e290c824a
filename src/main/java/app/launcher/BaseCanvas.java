package app.launcher;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * The base of the entries' canvases. Its keys go through
 * {@link MidletHost}, which watches the hot key and calls back
 * {@link #pressKey}, {@link #repeatKey} and {@link #releaseKey}.
 */
public abstract class BaseCanvas extends Canvas implements KeyTarget {

    protected void keyPressed(int keyCode) {
        MidletHost.requestLight(this, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        MidletHost.releaseLight(this, keyCode);
    }

    protected void keyReleased(int keyCode) {
        MidletHost.cancelLightTask(this, keyCode);
    }

    /**
     * Does nothing for a null command, as MIDP has it; MicroEmulator's
     * Displayable would throw.
     */
    public void removeCommand(Command command) {
        if (command != null)
            super.removeCommand(command);
    }

    public void pressKey(int keyCode) {
    }

    public void repeatKey(int keyCode) {
    }

    public void releaseKey(int keyCode) {
    }
}
