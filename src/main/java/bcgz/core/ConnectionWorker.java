package bcgz.core;

import com.quavovia.Roshan.Config;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Strings;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The client's tabs (1 roster, 2 chat view, 3 to 6 chats, 7 a browser
 * page, 8 chat rooms), each a {@link Menu}, and the current one.
 */
public class ConnectionWorker {

    /** At most this many tabs are open. */
    static final int MAX_TABS = 10;

    public Vector items = new Vector();
    public Vector queue = new Vector();
    public int current;
    public boolean ready;
    public boolean showing;

    private MainCanvas canvas;
    private ContactList contactList;
    /** The left end of the tab bar, when the tabs don't fit. */
    private int barOffset;
    /** The canvas was woken to blink the unread tabs. */
    private boolean blinking;

    public ConnectionWorker(MainCanvas canvas, ContactList contactList) {
        this.canvas = canvas;
        this.contactList = contactList;
        // The roster tab is made first, so it sits at index 0; closeTab never removes a type 1
        // tab, so the list is never empty.
        items.addElement(new Menu(canvas, 1, null));
    }

    public void start() {
    }

    /** Drops every tab but the roster. */
    public void reset() {
        synchronized (items) {
            // Walks from the end, so a removal never shifts a tab still to be visited.
            for (int i = items.size() - 1;i >= 0;i--) {
                if (((Menu) items.elementAt(i)).type != 1)
                    items.removeElementAt(i);
            }
            // Restores the rule that a roster tab always exists.
            if (items.isEmpty())
                items.addElement(new Menu(canvas, 1, null));
            // Only roster tabs are left, so the first one is selected and the bar scrolls back to
            // its start.
            current = 0;
            barOffset = 0;
        }
        // Called outside the lock; with the chat tabs gone, their unread counts no longer keep the
        // canvas blinking.
        updateBlink();
    }

    /** Closes every chat tab, leaving the rooms and group chats. */
    public void cancelAll() {
        // The tabs are gathered under the lock and closed after it, because closeTab takes the
        // lock itself and may send a packet.
        Vector chats = new Vector();
        synchronized (items) {
            for (int i = 0;i < items.size();i++) {
                int type = typeAt(i);
                if (type >= 3 && type <= 6)
                    chats.addElement(items.elementAt(i));
            }
        }
        // Each index is looked up again, since every close shifts the tabs after it; a tab already
        // gone gives -1, which closeTab ignores.
        for (int i = 0;i < chats.size();i++)
            closeTab(items.indexOf(chats.elementAt(i)));
    }

    /** A new user logs in: the tabs of the last one go. */
    public void resetTabs() {
        reset();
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

    /**
     * The server's answer to a leave (704): reason 1 we left, 2 the room
     * closed us out; chatId is the chat id.
     */
    public void chatLeft(int reason, int chatId) {
        Menu tab = null;
        synchronized (items) {
            for (int i = 0;i < items.size();i++) {
                Menu m = (Menu) items.elementAt(i);
                // Only rooms and group chats (kind 2 or 3) of the chat types match; the loop does
                // not stop, so the last tab with the id wins.
                if ((m.kind == 2 || m.kind == 3) && m.type >= 3 && m.type <= 6 && m.id == chatId)
                    tab = m;
            }
        }
        // An unknown id, or a tab already left, gets no second notice line.
        if (tab == null || !tab.joined)
            return;
        tab.joined = false;
        tab.addLine(2, null, Strings.get(102), null, (short) 6, -1, 0xFF0000, null);
        // Repaints only when the tab is the one on screen.
        if (tabAt(current) == tab)
            canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Opens, or selects when it is open, the private chat with the contact's
     * name on the network (1 Roshan, 4 MSN, 6 Yahoo, 8 AIM, 5 ICQ, 7 GTalk).
     */
    public void openPrivateChat(ContactInfo contact, int network, int select) {
        String name;
        switch (network) {
            case 4:
                name = contact.msnName;
                break;
            case 6:
                name = contact.yahooName;
                break;
            case 8:
                name = contact.aimName;
                break;
            case 5:
                name = contact.icqName;
                break;
            case 7:
                name = contact.gtalkName;
                break;
            default:
                name = contact.roshanName;
                break;
        }
        // Falls back to the contact's name when it has none on the network; with neither, no tab
        // opens.
        if (name == null)
            name = contact.name;
        if (name == null)
            return;
        // Network 1 chats are type 3; every other network opens a type 6 tab.
        int type = network == 1 ? 3 : 6;
        int index = -1;
        synchronized (items) {
            for (int i = 0;i < items.size() && index == -1;i++) {
                Menu tab = (Menu) items.elementAt(i);
                // A tab matches by type, network and target in any case, so the same name on two
                // networks gets two tabs.
                if (tab.type == type && tab.network == network && name.equalsIgnoreCase(tab.target))
                    index = i;
            }
            if (index == -1) {
                // addEntry takes the same lock again, which Java allows; when it refuses (ten tabs
                // open), nothing opens or is selected.
                if (!addEntry(type, name, null, false))
                    return;
                // addEntry appends at the end, so the last tab is the new one.
                Menu tab = (Menu) items.lastElement();
                // Kind 1 with id -1 marks a private chat, which closeTab and chatLeft never leave.
                tab.kind = 1;
                tab.id = -1;
                tab.target = name;
                tab.network = network;
                index = items.size() - 1;
            }
        }
        if (select != 0)
            selectTab(index);
        else
            canvas.requestRepaint(1);
    }

    /** Returns the index of the first tab of the type, or -1. */
    public int findTab(int type) {
        for (int i = 0;i < items.size();i++) {
            if (((Menu) items.elementAt(i)).type == type)
                return i;
        }
        return -1;
    }

    /**
     * Adds a tab of the type (1 roster, 2 chat list, 3 to 6 chats, 7 a page,
     * 8 chat rooms) titled name, and selects it when select is true.
     * Returns false when it is refused: ten tabs are open, or the type has
     * one tab (1, 2, 8) and it is open (then it is selected instead).
     */
    public boolean addEntry(int type, String name, ChatItem page, boolean select) {
        int index;
        boolean added = false;
        synchronized (items) {
            // Only types 1, 2 and 8 are looked up; any other type always gets a new tab, even for
            // a name already open.
            index = type == 1 || type == 2 || type == 8 ? findTab(type) : -1;
            if (index == -1) {
                // A refusal returns before anything is selected or repainted.
                if (items.size() >= MAX_TABS)
                    return false;
                Menu tab = new Menu(canvas, type, name);
                tab.view = page;
                tab.config = page;
                items.addElement(tab);
                index = items.size() - 1;
                added = true;
            }
        }
        // Selecting happens outside the lock; an existing single tab is selected although false is
        // returned.
        if (select)
            selectTab(index);
        else if (added)
            canvas.requestRepaint(1);
        return added;
    }

    /** Selects the tab: its screen is shown and its lines are read. */
    public void selectTab(int index) {
        synchronized (items) {
            if (index < 0 || index >= items.size())
                return;
            current = index;
            Menu tab = (Menu) items.elementAt(index);
            // Reading the tab clears its unread count, so the updateBlink call below may stop the
            // blinking.
            tab.unread = 0;
            switch (tab.type) {
                case 1:
                    MainCanvas.screenId = 10;
                    break;
                case 2:
                    MainCanvas.screenId = 50;
                    break;
                case 7:
                    MainCanvas.screenId = 48;
                    break;
                case 8:
                    MainCanvas.screenId = 55;
                    break;
                default:
                    MainCanvas.screenId = 6;
                    break;
            }
        }
        updateBlink();
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Closes the tab (never the roster); a room or group chat the user is in
     * is left. The tab before it is selected.
     */
    public void closeTab(int index) {
        Menu tab;
        boolean wasCurrent;
        synchronized (items) {
            if (index < 0 || index >= items.size())
                return;
            tab = (Menu) items.elementAt(index);
            if (tab.type == 1)
                return;
            items.removeElementAt(index);
            // Taken before current is moved, so it compares against the index that was current.
            wasCurrent = index == current;
            // A tab removed before the current one shifts it left; for example, closing tab 1
            // while tab 3 is current makes current 2.
            if (index < current)
                current--;
        }
        // The leave packet (704) goes only for a joined room or group chat while online, and is
        // sent outside the lock.
        if ((tab.kind == 2 || tab.kind == 3) && tab.type >= 3 && tab.type <= 6
                && tab.joined && Config.online) {
            Settings packet = new Settings((short) 704);
            packet.addItem(new Menu((short) 1, tab.id));
            canvas.resources.send(packet);
        }
        // Cleared even when offline, so a later chatLeft for this tab adds no line.
        tab.joined = false;
        if (wasCurrent) {
            // Selects the tab before the closed one; max keeps it at 0 when the first tab was
            // closed.
            selectTab(Math.max(0, index - 1));
            return;
        }
        updateBlink();
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /** Selects the tab on the left (1) or on the right (2), round. */
    public void switchChat(int direction) {
        int index;
        synchronized (items) {
            int n = items.size();
            if (n < 2)
                return;
            // Wraps round: with 4 tabs, left from 0 gives 3 and right from 3 gives 0.
            index = direction == 1 ? (current + n - 1) % n : (current + 1) % n;
        }
        selectTab(index);
    }

    /** Returns the index of the page's tab, or -1. */
    public int indexOf(ChatItem page) {
        for (int i = 0;i < items.size();i++) {
            Menu tab = (Menu) items.elementAt(i);
            if (tab.type == 7 && tab.view == page)
                return i;
        }
        return -1;
    }

    /** Returns the index of the tab of the type titled name (any case), or -1. */
    public int findChat(int type, String name) {
        if (name == null)
            return -1;
        for (int i = 0;i < items.size();i++) {
            Menu tab = (Menu) items.elementAt(i);
            if (tab.type == type && name.equalsIgnoreCase(tab.title))
                return i;
        }
        return -1;
    }

    public int typeAt(int index) {
        // 0 is returned for an index out of range, which is no tab type.
        return index >= 0 && index < items.size() ? ((Menu) items.elementAt(index)).type : 0;
    }

    public Menu tabAt(int index) {
        return index >= 0 && index < items.size() ? (Menu) items.elementAt(index) : null;
    }

    /**
     * The "Open Chats" menu: an entry per chat tab (its text the title, its
     * value the unread count, its id the tab's index, its tag the count).
     */
    public Menu openChatsMenu() {
        Menu menu = new Menu(47, Strings.get(9), false);
        int select = -1;
        synchronized (items) {
            for (int i = 0;i < items.size();i++) {
                Menu tab = (Menu) items.elementAt(i);
                if (tab.type < 3 || tab.type > 6)
                    continue;
                // select counts menu entries, not tab indexes, since only chat tabs become
                // entries.
                if (i == current)
                    select = menu.items.size();
                menu.addItem(-1, label(tab), (byte) 1, tab.unread > 0 ? "(" + tab.unread + ")" : null, i, false, null);
                ((Menu) menu.items.lastElement()).tag = tab.unread;
            }
        }
        menu.finish();
        // The current chat's entry is preselected only when the current tab is a chat.
        if (select != -1)
            menu.selected = select;
        return menu;
    }

    public ChatItem chatAt(int index) {
        return index >= 0 && index < items.size() ? ((Menu) items.elementAt(index)).view : null;
    }

    /** The title of the tab, as the tab bar and the lists show it. */
    static String label(Menu tab) {
        // A page tab takes its page's title once the page has one.
        if (tab.type == 7 && tab.view != null && tab.view.title != null)
            return tab.view.title;
        if (tab.title != null)
            return tab.title;
        switch (tab.type) {
            case 1:
                return Strings.get(43);
            case 2:
                return Strings.get(220);
            case 8:
                return Strings.get(66);
            case 7:
                return Strings.get(238);
            default:
                // A chat tab without a title shows an empty label.
                return "";
        }
    }

    /** Wakes the canvas to blink while a tab has unread lines, and lets it rest after. */
    void updateBlink() {
        boolean unread = false;
        synchronized (items) {
            for (int i = 0;i < items.size();i++) {
                if (((Menu) items.elementAt(i)).unread > 0)
                    unread = true;
            }
        }
        // startBlinking is called on every update with unread tabs; stopBlinking only once, after
        // blinking was started here.
        if (unread) {
            blinking = true;
            canvas.startBlinking();
        }else if (blinking) {
            blinking = false;
            canvas.stopBlinking();
        }
    }

    /** Draws the tab bar, at the top of the tab screens. */
    public void draw(Graphics g) {
        int width = MainCanvas.canvasWidth;
        int height = MainCanvas.footerHeight;
        Font font = MainCanvas.smallFont;
        g.setClip(0, 0, width, height);
        Strings.fillBackground(g, 0, 0, width, height);
        synchronized (items) {
            int n = items.size();
            String[] labels = new String[n];
            int[] widths = new int[n];
            int total = 0;
            // A label may take a third of the bar less its padding, at least 20 px; a 176 px bar
            // gives 176 / 3 - 8 = 50.
            int maxText = Math.max(20, width / 3 - 8);
            for (int i = 0;i < n;i++) {
                labels[i] = cut(label((Menu) items.elementAt(i)), font, maxText);
                // 4 px of padding on each side of the label.
                widths[i] = font.stringWidth(labels[i]) + 8;
                total += widths[i];
            }
            int left = 0;
            int right = width;
            int mark = font.stringWidth("<") + 4;
            // When the tabs overflow, a "<" and a ">" mark take room at each end.
            if (total > width) {
                left = mark;
                right = width - mark;
                int start = 0;
                for (int i = 0;i < current && i < n;i++)
                    start += widths[i];
                int end = start + (current < n ? widths[current] : 0);
                // Scrolls just enough to bring the current tab into view; a 150 px view, offset 0
                // and a tab at 180 to 230 give an offset of 80.
                if (start < barOffset)
                    barOffset = start;
                if (end > barOffset + right - left)
                    barOffset = end - (right - left);
                // Clamped so the bar never scrolls past its last tab or before its first.
                barOffset = Math.max(0, Math.min(barOffset, total - (right - left)));
            }else {
                barOffset = 0;
            }
            g.setClip(left, 0, right - left, height);
            int x = left - barOffset;
            int textY = (height - font.getHeight()) / 2;
            g.setFont(font);
            for (int i = 0;i < n;i++) {
                Menu tab = (Menu) items.elementAt(i);
                boolean selected = i == current;
                g.setColor(selected ? 0x3060c0 : 0xd0d8f0);
                g.fillRect(x + 1, 1, widths[i] - 2, height - 2);
                // An unread tab's label turns red on the blink phase, except the selected one,
                // whose lines are being read.
                if (tab.unread > 0 && canvas.blinkOn && !selected)
                    g.setColor(0xd00000);
                else
                    g.setColor(selected ? 0xffffff : 0);
                g.drawString(labels[i], x + 4, textY, Graphics.TOP | Graphics.LEFT);
                x += widths[i];
            }
            g.setClip(0, 0, width, height);
            g.setColor(0x3060c0);
            g.drawLine(0, height - 1, width, height - 1);
            if (total > width) {
                // An arrow is dimmed when nothing is hidden on its side.
                g.setColor(barOffset > 0 ? 0x3060c0 : 0xd0d8f0);
                g.drawString("<", 2, textY, Graphics.TOP | Graphics.LEFT);
                g.setColor(barOffset + right - left < total ? 0x3060c0 : 0xd0d8f0);
                g.drawString(">", width - 2, textY, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // The clip is opened to the whole canvas for whatever draws next.
        g.setClip(0, 0, width, MainCanvas.canvasHeight);
    }

    /** Cuts the text to the width, ending it with "..". */
    static String cut(String text, Font font, int width) {
        if (text == null)
            return "";
        if (font.stringWidth(text) <= width)
            return text;
        int end = text.length();
        // Keeps at least one character, so a very narrow width can still give a label wider than
        // it.
        while (end > 1 && font.substringWidth(text, 0, end) + font.stringWidth("..") > width)
            end--;
        return text.substring(0, end) + "..";
    }

    public void drawFooter(Graphics g) {
    }
}
