package app.launcher;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Waits for a key press and puts its code into the options form's id field.
 */
class SettingsHandler extends Canvas {

    public void requestId() {
        MidletHost.instance.display.setCurrent(this);
    }

    protected void keyPressed(int keyCode) {
        MidletHost.instance.showIdEntry(keyCode);
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString("?", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
