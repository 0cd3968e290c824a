package bcgz.core;

import com.quavovia.Roshan.Config;
import com.quavovia.Roshan.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A small browser page, shown in a tab of type 7.
 */
public class ChatItem {

    public static int maxWidth;
    public static int maxHeight;

    public boolean hidden;
    public boolean saved;
    public Vector entries = new Vector();

    private MainCanvas canvas;
    private Config config;

    public ChatItem(MainCanvas canvas, Config config) {
        this.canvas = canvas;
        this.config = config;
    }

    public void load(String url, String post, boolean reload, boolean noMenu) {
    }

    public void draw(Graphics g) {
    }

    public void reset() {
    }

    public void flush() {
    }

    public void advance() {
    }

    public void pageUp() {
    }

    public void pageDown() {
    }
}
