/*
 * Holds a view size and an item count as public fields. Every method here does nothing or returns
 * 0 or null, so contactListAt and getStyle give null for any input.
 */
package bcgz.core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The account screen: the user's own lists.
 */
public class Account {

    public int viewWidth;
    public int viewHeight;
    public int itemCount;

    public static void resetShared() {
    }

    public void reset() {
    }

    public void clearAll() {
    }

    public int currentIndex() {
        return 0;
    }

    public ContactList contactListAt(int index) {
        return null;
    }

    public Vector getStyle() {
        return null;
    }

    public void draw(Graphics g) {
    }
}
