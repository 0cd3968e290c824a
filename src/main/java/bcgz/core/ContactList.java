package bcgz.core;

import com.quavovia.Roshan.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The contact list screen (the roster tab).
 */
public class ContactList {

    public boolean autoRefresh;
    public boolean filterOn;

    private MainCanvas canvas;
    private Vector contacts = new Vector();
    private int index;

    public ContactList(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void start() {
    }

    public static void flush() {
    }

    public void reload() {
    }

    public void clear() {
    }

    public void refresh() {
    }

    public boolean isReady() {
        return true;
    }

    public boolean isLoaded() {
        return true;
    }

    public int size() {
        return contacts.size();
    }

    public ContactInfo infoAt(int i) {
        return (ContactInfo) contacts.elementAt(i);
    }

    public Vector getContacts() {
        return contacts;
    }

    public Vector getSelectedNames() {
        return new Vector();
    }

    /** Draws the list; returns the height it used. */
    public int draw(Graphics g, boolean selectionOnly) {
        return 0;
    }

    public int index() {
        return index;
    }

    public void selectPrevious() {
        if (index > 0)
            index--;
    }

    public void scroll(boolean repeated) {
        if (index < contacts.size() - 1)
            index++;
    }

    public void toggle(boolean expand, int i) {
        infoAt(i).expanded = expand;
    }

    public void pageUp() {
    }

    public void pageDown() {
    }

    public void toTop() {
        index = 0;
    }

    public void toBottom() {
        index = Math.max(0, contacts.size() - 1);
    }
}
