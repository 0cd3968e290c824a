package bcgz.core;

import com.quavovia.Roshan.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The client's tabs (1 roster, 2 chat view, 3 to 6 chats, 7 a browser
 * page, 8 contacts), each a {@link Menu}, and the current one.
 */
public class ConnectionWorker {

    public Vector items = new Vector();
    public Vector queue = new Vector();
    public int current;
    public boolean ready;
    public boolean showing;

    private MainCanvas canvas;
    private ContactList contactList;

    public ConnectionWorker(MainCanvas canvas, ContactList contactList) {
        this.canvas = canvas;
        this.contactList = contactList;
    }

    public void start() {
    }

    public void reset() {
    }

    public void cancelAll() {
    }

    public void connect() {
    }

    public void clearQueue(Vector tasks) {
        if (tasks != null)
            tasks.removeAllElements();
    }

    public Vector findItems(int type) {
        Vector found = new Vector();
        for (int i = 0;i < items.size();i++) {
            if (((Menu) items.elementAt(i)).type == type)
                found.addElement(items.elementAt(i));
        }
        return found;
    }

    public void dispatch(int eventType, int eventCode) {
    }

    public void addContact(ContactInfo contact, int type, int count) {
    }

    /** Returns the index of the first tab of the type, or -1. */
    public int findTab(int type) {
        for (int i = 0;i < items.size();i++) {
            if (((Menu) items.elementAt(i)).type == type)
                return i;
        }
        return -1;
    }

    public boolean addEntry(int type, String name, ChatItem page, boolean select) {
        return false;
    }

    public void selectTab(int index) {
        current = index;
    }

    public void closeTab(int index) {
    }

    public void switchChat(int direction) {
    }

    public int indexOf(ChatItem page) {
        return -1;
    }

    public int findChat(int type, String name) {
        return -1;
    }

    public int typeAt(int index) {
        return index < items.size() ? ((Menu) items.elementAt(index)).type : 0;
    }

    public Menu contactAt(int index) {
        return index < items.size() ? (Menu) items.elementAt(index) : null;
    }

    public Menu currentItem() {
        return contactAt(current);
    }

    public ChatItem chatAt(int index) {
        return index < items.size() ? ((Menu) items.elementAt(index)).view : null;
    }

    public void draw(Graphics g) {
    }

    public void drawFooter(Graphics g) {
    }
}
