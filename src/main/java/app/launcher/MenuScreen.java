/*
 * Draws a white screen with the brand image (page 0 only) and the version text under it. setPage
 * changes the page and repaints, and any key press returns through refreshList.
 */
package app.launcher;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the brand image and the version; any key returns to the entry list.
 */
class MenuScreen extends Canvas {

    private int page;

    public void setPage(int page) {
        this.page = page;
        repaint();
    }

    protected void keyPressed(int keyCode) {
        MidletHost.instance.refreshList();
    }

    protected void paint(Graphics g) {
        // The image's bottom edge sits a third of the way down and the text's top sits 4 pixels
        // lower: at height 300 the image ends at 100 and the text starts at 104.
        int y = getHeight() / 3;
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (page == 0 && MidletHost.brandImage != null) {
            g.drawImage(MidletHost.brandImage, getWidth() / 2, y,
                        Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setColor(0);
        if (MidletHost.version != null) {
            g.drawString(MidletHost.version, getWidth() / 2, y + 4,
                         Graphics.TOP | Graphics.HCENTER);
        }
    }
}
