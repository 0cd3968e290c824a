package bcgz.core;

import com.quavovia.Roshan.MainCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The chat view tab: the list of the open chats.
 */
public class ChatView {

    public int width;
    public int height;
    public int scrollPos;

    private MainCanvas canvas;

    public ChatView(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void start() {
    }

    public void layout(boolean wrap) {
    }

    public void draw(Graphics g) {
    }

    public boolean moveUp() {
        return false;
    }

    public boolean moveDown() {
        return false;
    }

    public void pageUp() {
    }

    public void pageDown() {
    }

    public void toTop() {
    }

    public void toBottom() {
    }
}
