/*
 * Keeps a transfer's state and file in public fields. canStart and canStop both return false, and
 * the other methods do nothing.
 */
package bcgz.core;

import javax.microedition.lcdui.Graphics;

/**
 * A file transfer, shown on screen 47.
 */
public class DownloadTask {

    public int state;
    public Object file;

    public void draw(Graphics g) {
    }

    public void complete() {
    }

    public void proceed() {
    }

    public boolean canStart() {
        return false;
    }

    public boolean canStop() {
        return false;
    }
}
