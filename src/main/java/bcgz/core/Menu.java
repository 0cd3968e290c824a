package bcgz.core;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Strings;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The client's general item. It serves as:
 * a settings field (a short key in {@link #id} and a String, int or long
 * value, see {@link Settings});
 * a menu or an alert (a {@link #menuType}, a title, {@link #items} or a
 * text) layered over the current screen;
 * an entry of a menu (its text, value, id and state: 1 enabled, 2 disabled);
 * the chat rooms list, the emoticon palette, a tab, a sound player and an
 * image or cache record of the other parts.
 */
public class Menu {

    /**
     * The kind of value in valueType: an int and a long share number, a String is kept in value
     * and bytes in data.
     */
    static final byte KIND_STRING = 0;
    static final byte KIND_INT = 1;
    static final byte KIND_LONG = 2;
    static final byte KIND_BYTES = 3;

    // settings field
    byte valueType;
    long number;
    public byte[] data;

    // menu, alert and menu entry
    public Vector items = new Vector();
    public int selected;
    public int menuType;
    public int tag;
    public String title;
    public String text;
    public String value;
    public int position;
    public int id;
    boolean submenu;
    String shortcut;
    boolean separator;
    private int firstLine;
    private int firstItem;

    // chat rooms, palette and tabs
    public int kind;
    public int contactId;
    public boolean expanded;
    public boolean favourite;
    public boolean flag;
    public boolean roomsNotLoaded;
    public boolean visible;
    public boolean dirty;
    public String url;
    public String label;
    public int type;
    public Menu account;
    public ChatItem config;
    public ChatItem view;
    public boolean joined;
    public boolean locked;
    public String groupName;
    public int network;
    public int unread;
    /** The canvas, for the tabs, the chat rooms list and the palette. */
    private MainCanvas owner;
    /** A chat tab: its first row shown, and whether the view follows the last line. */
    private int chatTop;
    private boolean followEnd = true;
    /** The chat rooms list and the palette: their first visible row shown. */
    private int listTop;

    // image and cache record
    public String key;
    public String aliases;
    public Image image;
    public Image[] images;
    public long priority;
    public String recordName;

    // sound
    /** The sound's player while it plays, and when it started. */
    private Player player;
    private long startTime;
    /** Set once the sound's player really started (tests read it to tell a sound was played). */
    public boolean played;

    // notice
    public int header;
    public int state;
    public int option;
    public int subtype;
    public String contactName;
    public String message;
    public String target;
    public String note;

    public Menu(short key, int value) {
        // The short key is widened into id.
        id = key;
        valueType = KIND_INT;
        number = value;
    }

    public Menu(short key, long value) {
        id = key;
        valueType = KIND_LONG;
        number = value;
    }

    public Menu(short key, String value) {
        id = key;
        valueType = KIND_STRING;
        this.value = value;
    }

    public Menu(short key, byte[] value) {
        id = key;
        valueType = KIND_BYTES;
        data = value;
    }

    public Menu(int menuType, String title, boolean sorted) {
        this.menuType = menuType;
        this.title = title;
    }

    /** An alert: its title and, through {@link #setText}, its message. */
    public Menu(int menuType, String title, boolean sorted, boolean modal) {
        this(menuType, title, sorted);
    }

    /** The chat rooms list. */
    public Menu(MainCanvas canvas) {
        owner = canvas;
    }

    /** A tab of the type (1 to 8, see {@link ConnectionWorker}) titled title. */
    public Menu(MainCanvas canvas, int type, String title) {
        owner = canvas;
        this.type = type;
        this.title = title;
        // A tab is its own account, and starts with id -1 and network 1.
        account = this;
        id = -1;
        network = 1;
        visible = true;
        // Tab type to chat kind: 4 gives a room (3), 5 a group chat (2), 3 or 6 private (1); any
        // other type keeps kind 0.
        if (type == 4)
            kind = 3;
        else if (type == 5)
            kind = 2;
        else if (type == 3 || type == 6)
            kind = 1;
    }

    /** The emoticon palette: its cells are children made with {@link #Menu(Object, String, Image)}. */
    public Menu(MainCanvas canvas, boolean sorted) {
        owner = canvas;
    }

    /**
     * A row of the chat rooms list: kind 1 a category (its rooms not loaded
     * yet), 2 a room, 3 a category's "more" row, 4 a link.
     */
    public Menu(String text, int kind, int contactId, int icon, String url, String label) {
        this.text = text;
        this.kind = kind;
        this.contactId = contactId;
        this.url = url;
        this.label = label;
        // Only categories start with their rooms not loaded.
        roomsNotLoaded = kind == 1;
        // Rooms and "more" rows start hidden; addItem and setExpanded set visible from whether
        // their category is open.
        visible = kind == 1 || kind == 4;
    }

    public Menu(int id) {
        this.id = id;
    }

    /** A sound player for the data (WAV, MIDI, AU, MP3 or AMR), see {@link #start}. */
    public Menu(byte[] data) {
        this.data = data;
    }

    public Menu(int kind, String key, String imageKey, String aliases, Image image, Image[] images, byte[] data) {
        this.kind = kind;
        this.key = key;
        this.aliases = aliases;
        this.image = image;
        this.images = images;
    }

    public Menu(Object id, String key, Image image) {
        this.key = key;
        this.image = image;
    }

    public Menu(String key, String recordName, long priority) {
        this.key = key;
        this.recordName = recordName;
        this.priority = priority;
    }

    // ---- menu building

    public void addItem(int icon, String text, byte state, String value, int id, boolean submenu, String shortcut) {
        addItem(icon, text, state, value, id, submenu, shortcut, false);
    }

    public void addItem(int icon, String text, byte state, String value, int id, boolean submenu, String shortcut, boolean separator) {
        insertItem(icon, items.size(), text, state, value, id, submenu, shortcut, separator);
    }

    public void insertItem(int icon, int position, String text, byte state, String value, int id, boolean submenu, String shortcut, boolean separator) {
        Menu item = new Menu(id);
        item.text = text;
        item.state = state;
        item.value = value;
        // position keeps the index given at insertion; later insertions and sort do not update it.
        item.position = position;
        item.submenu = submenu;
        item.shortcut = shortcut;
        item.separator = separator;
        // insertElementAt throws when position is beyond the current size.
        items.insertElementAt(item, position);
    }

    /** Ends the building of a menu: the first enabled entry is selected. */
    public void finish() {
        selected = 0;
        // Skips disabled entries (state 2) from the top but stops on the last entry, so a menu of
        // only disabled entries selects its last one; an empty menu gets 0.
        while (selected < items.size() - 1 && ((Menu) items.elementAt(selected)).state == 2)
            selected++;
        firstItem = 0;
        firstLine = 0;
    }

    /** Sorts the entries by their text, then ends the building. */
    public void sort() {
        // Insertion sort: entries with equal text keep their order.
        for (int i = 1;i < items.size();i++) {
            Menu item = (Menu) items.elementAt(i);
            int j = i;
            // String.compareTo compares char codes, so upper-case letters sort before lower-case.
            while (j > 0 && ((Menu) items.elementAt(j - 1)).text.compareTo(item.text) > 0) {
                items.setElementAt(items.elementAt(j - 1), j);
                j--;
            }
            items.setElementAt(item, j);
        }
        finish();
    }

    public void prepare() {
        finish();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    // ---- menus and alerts over the current screen

    /** Draws an alert over the whole screen, from its first visible line. */
    public void drawAt(Graphics g, int x) {
        Font font = MainCanvas.smallFont;
        int width = MainCanvas.canvasWidth - 2 * x - 8;
        int y = drawBox(g, x + 2, 2, MainCanvas.canvasWidth - 2 * x - 4,
                        MainCanvas.contentBottom - 4);
        g.setColor(0);
        g.setFont(font);
        Vector lines = wrap(text, font, width);
        // Stops before a line that would touch contentBottom.
        for (int i = firstLine;i < lines.size() && y + font.getHeight() < MainCanvas.contentBottom;i++) {
            g.drawString((String) lines.elementAt(i), x + 6, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }

    /** Draws a menu at the given corner, sized to its entries. */
    public void drawAt(Graphics g, int x, int y) {
        Font font = MainCanvas.smallFont;
        int rowHeight = font.getHeight() + 2;
        // Counts the entries that fit below y, keeping one row for the title bar and 8 px for the
        // frame, at least 1; e.g. contentBottom 200, y 40 and 14 px rows give (200 - 40 - 14 - 8)
        // / 14 = 9.
        int rows = Math.min(items.size(), Math.max(1, (MainCanvas.contentBottom - y - rowHeight - 8) / rowHeight));
        // Moves the window of shown entries just enough to keep the selection in it.
        if (selected < firstItem)
            firstItem = selected;
        if (selected >= firstItem + rows)
            firstItem = selected - rows + 1;
        int top = drawBox(g, x, y, MainCanvas.canvasWidth - x - 3, rowHeight * rows + rowHeight + 6);
        for (int i = firstItem;i < items.size() && i < firstItem + rows;i++) {
            Menu item = (Menu) items.elementAt(i);
            if (i == selected) {
                g.setColor(0x3060c0);
                g.fillRect(x + 2, top, MainCanvas.canvasWidth - x - 7, rowHeight);
            }
            // A disabled entry stays grey even when selected.
            g.setColor(item.state == 2 ? 0x909090 : (i == selected ? 0xffffff : 0));
            g.setFont(font);
            g.drawString(item.text + (item.submenu ? " >" : ""), x + 4, top + 1, Graphics.TOP | Graphics.LEFT);
            if (item.value != null)
                g.drawString(item.value, MainCanvas.canvasWidth - 8, top + 1, Graphics.TOP | Graphics.RIGHT);
            if (item.separator) {
                g.setColor(0x909090);
                g.drawLine(x + 2, top + rowHeight - 1, MainCanvas.canvasWidth - 6, top + rowHeight - 1);
            }
            top += rowHeight;
        }
    }

    private int drawBox(Graphics g, int x, int y, int width, int height) {
        Font font = MainCanvas.boldFont;
        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        g.setColor(0x3060c0);
        g.drawRect(x, y, width - 1, height - 1);
        // The title bar is the bold font's height plus 2 px; the content starts 2 px below it.
        g.fillRect(x, y, width, font.getHeight() + 2);
        g.setColor(0xffffff);
        g.setFont(font);
        if (title != null)
            g.drawString(title, x + 4, y + 1, Graphics.TOP | Graphics.LEFT);
        return y + font.getHeight() + 4;
    }

    /** Splits a text into the lines that fit the width. */
    static Vector wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        // A null text has no lines.
        if (text == null)
            return lines;
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            // Grows the line while the next character still fits; a newline always ends it.
            while (end < text.length() && text.charAt(end) != '\n'
                   && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ')
                    lastSpace = end;
                end++;
            }
            // When stopped by the width, the line breaks at its last space. A space at the line's
            // start does not count, so no line ends empty. E.g. if 8 characters fit, "hello world"
            // gives "hello" (breaking at the space at 5), then "world".
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start)
                end = lastSpace;
            // A character wider than the whole width still makes a line of its own, so the loop
            // always moves on.
            if (end == start)
                end++;
            lines.addElement(text.substring(start, end));
            // Only the one space or newline the line broke at is skipped; further spaces begin the
            // next line.
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        return lines;
    }

    /** UP on a menu: the entry above. */
    public void selectPrevious() {
        if (selected > 0)
            selected--;
    }

    /** DOWN on a menu: the entry below. */
    public void selectNext() {
        if (selected < items.size() - 1)
            selected++;
    }

    public void previousPage() {
        selected = Math.max(0, selected - 5);
    }

    public void nextPage() {
        // Page moves are 5 entries, clamped to the last entry; the outer max keeps 0 for an empty
        // menu.
        selected = Math.max(0, Math.min(items.size() - 1, selected + 5));
    }

    /** RIGHT on a menu: true when the selected entry opens a submenu. */
    public boolean opensSubmenu() {
        // The size check covers an empty menu.
        return selected < items.size() && ((Menu) items.elementAt(selected)).submenu;
    }

    /** UP on an alert: true when it scrolled. */
    public boolean scrollTextUp() {
        if (firstLine == 0)
            return false;
        firstLine--;
        return true;
    }

    /** DOWN on an alert: true when it scrolled. */
    public boolean scrollTextDown() {
        // Can scroll until only the last line is left at the top.
        if (firstLine >= wrap(text, MainCanvas.smallFont, MainCanvas.canvasWidth - 8).size() - 1)
            return false;
        firstLine++;
        return true;
    }

    /** The sum of the entries' tags: the unread lines of the "Open Chats" menu. */
    public int countUnread() {
        int count = 0;
        for (int i = 0;i < items.size();i++)
            count += ((Menu) items.elementAt(i)).tag;
        return count;
    }

    // ---- chat rooms list and emoticon palette

    public int selectedIndex() {
        return selected;
    }

    public int count() {
        return items.size();
    }

    public Menu findItem(int index) {
        return (Menu) items.elementAt(index);
    }

    // ---- the chat rooms list: each category row (kind 1) is followed by
    // its rooms (2) and its "more" row (3); links (4) stand alone

    /** The "more" row of the category, or null. */
    public Menu findMoreRow(int contactId) {
        // The list is locked on items. These locks are reentrant, so these methods can call each
        // other while holding it, and Vector's own methods take the same lock.
        synchronized (items) {
            int index = rowIndex(3, contactId);
            return index == -1 ? null : (Menu) items.elementAt(index);
        }
    }

    /** Removes the "more" row of the category. */
    public void removeMoreRow(int contactId) {
        synchronized (items) {
            Menu row = findMoreRow(contactId);
            if (row != null)
                removeRow(items.indexOf(row));
            fixSelection();
        }
    }

    /** Removes the rooms and the "more" row of the category. */
    public void removeRooms(int categoryId) {
        synchronized (items) {
            // Walks backwards so removing a row does not skip the one after it.
            for (int i = items.size() - 1;i >= 0;i--) {
                Menu row = (Menu) items.elementAt(i);
                if ((row.kind == 2 || row.kind == 3) && row.contactId == categoryId)
                    removeRow(i);
            }
            fixSelection();
        }
    }

    private void removeRow(int index) {
        items.removeElementAt(index);
        // Keeps the same row selected when a row above it is removed; removing the selected row
        // leaves the selection on the row that follows.
        if (index < selected)
            selected--;
    }

    /**
     * Adds a row: a category or link at the end (at the top when first),
     * a room after its category's rooms, a "more" row after them.
     */
    public void addItem(Menu row, boolean first) {
        synchronized (items) {
            // Categories and links go at the end, or at the top when first; a room whose category
            // is not in the list goes there too.
            int index = first ? 0 : items.size();
            if (row.kind == 2 || row.kind == 3) {
                int category = rowIndex(1, row.contactId);
                if (category != -1) {
                    // Starts after the category and passes its rooms; a "more" row being added
                    // also passes an existing "more" row. So a room lands before the "more" row,
                    // and a "more" row lands after everything of its category.
                    index = category + 1;
                    while (index < items.size()) {
                        Menu next = (Menu) items.elementAt(index);
                        if (next.contactId != row.contactId || next.kind != 2 && (next.kind != 3 || row.kind != 3))
                            break;
                        index++;
                    }
                }
            }
            // Set before insertion: shown looks up only the category row, so the row itself need
            // not be in the list yet.
            row.visible = shown(row);
            items.insertElementAt(row, index);
            // Shifts the selection so the same row stays selected; the first row of an empty list
            // keeps selection 0.
            if (index <= selected && items.size() > 1)
                selected++;
            fixSelection();
        }
    }

    /** Opens or closes the category: its rows are shown or hidden. */
    public void setExpanded(boolean expanded, Menu item) {
        synchronized (items) {
            item.expanded = expanded;
            // Every row is recomputed, not only those of this category.
            for (int i = 0;i < items.size();i++) {
                Menu row = (Menu) items.elementAt(i);
                row.visible = shown(row);
            }
            fixSelection();
        }
    }

    public void clearChildren() {
        synchronized (items) {
            items.removeAllElements();
            selected = 0;
            listTop = 0;
        }
    }

    /** The index of the row of the kind (1 a category, 3 a "more" row) of the category, or -1. */
    private int rowIndex(int kind, int contactId) {
        for (int i = 0;i < items.size();i++) {
            Menu row = (Menu) items.elementAt(i);
            if (row.kind == kind && row.contactId == contactId)
                return i;
        }
        return -1;
    }

    /** Whether the row shows: a room or "more" row only when its category is open. */
    private boolean shown(Menu row) {
        if (row.kind != 2 && row.kind != 3)
            return true;
        int category = rowIndex(1, row.contactId);
        // A room or "more" row whose category is not in the list is shown.
        return category == -1 || ((Menu) items.elementAt(category)).expanded;
    }

    /** Keeps the selection on a visible row. */
    private void fixSelection() {
        // Clamps to the list, then walks up to a visible row. Row 0 is kept whether visible or
        // not, and an empty list gives 0.
        if (selected >= items.size())
            selected = items.size() - 1;
        if (selected < 0)
            selected = 0;
        while (selected > 0 && !((Menu) items.elementAt(selected)).visible)
            selected--;
    }

    /** The index of the visible row steps rows from the selection (up when negative). */
    private int visibleFrom(int steps) {
        int index = selected;
        int found = selected;
        int step = steps < 0 ? -1 : 1;
        // Only visible rows count, and at either end of the list the last visible row reached is
        // kept. E.g. with rows 0, 1 and 3 visible, 2 hidden, selected 1 and steps 2: row 3 is
        // found, then the list ends, giving 3.
        for (int left = Math.abs(steps);left > 0;) {
            index += step;
            if (index < 0 || index >= items.size())
                break;
            if (((Menu) items.elementAt(index)).visible) {
                found = index;
                left--;
            }
        }
        return found;
    }

    private boolean moveTo(int index) {
        // Returns false when nothing moved.
        if (index == selected)
            return false;
        selected = index;
        return true;
    }

    private static int listRowHeight() {
        return Math.max(MainCanvas.smallFont.getHeight(), MainCanvas.boldFont.getHeight()) + 2;
    }

    private static int listRows() {
        // The rows under the tab bar, at least 1.
        return Math.max(1, (MainCanvas.canvasHeight - MainCanvas.footerHeight) / listRowHeight());
    }

    /** Draws the chat rooms list below the tab bar. */
    public void draw(Graphics g) {
        int width = MainCanvas.canvasWidth;
        int top = MainCanvas.footerHeight;
        int height = MainCanvas.canvasHeight - top;
        int rowHeight = listRowHeight();
        g.setClip(0, top, width, height);
        Strings.fillBackground(g, 0, top, width, height);
        synchronized (items) {
            if (items.isEmpty()) {
                g.setColor(0x909090);
                g.setFont(MainCanvas.smallFont);
                g.drawString(Strings.get(238), width / 2, top + 4, Graphics.TOP | Graphics.HCENTER);
            }else {
                fixSelection();
                int rows = listRows();
                // selectedRow counts the visible rows above the selection, i.e. the row it takes
                // on screen.
                int selectedRow = 0;
                int shown = 0;
                for (int i = 0;i < items.size();i++) {
                    if (i == selected)
                        selectedRow = shown;
                    if (((Menu) items.elementAt(i)).visible)
                        shown++;
                }
                if (selectedRow < listTop)
                    listTop = selectedRow;
                if (selectedRow >= listTop + rows)
                    listTop = selectedRow - rows + 1;
                // Keeps the list from scrolling past its last row; with fewer rows than fit, it
                // stays at 0.
                listTop = Math.max(0, Math.min(listTop, shown - rows));
                int y = top;
                int row = 0;
                for (int i = 0;i < items.size() && y < top + height;i++) {
                    Menu item = (Menu) items.elementAt(i);
                    // row++ is reached only for visible rows, so hidden rows do not count against
                    // listTop.
                    if (!item.visible || row++ < listTop)
                        continue;
                    drawRoomRow(g, item, i == selected, y, width, rowHeight);
                    y += rowHeight;
                }
                if (shown > rows) {
                    g.setColor(0xd0d8f0);
                    g.fillRect(width - 3, top, 3, height);
                    g.setColor(0x3060c0);
                    // The thumb's top and length are in proportion to the first shown row and the
                    // rows that fit; e.g. height 180, 30 rows, 10 fitting and listTop 10 put it at
                    // 60, 60 long.
                    g.fillRect(width - 3, top + height * listTop / shown, 3, Math.max(3, height * rows / shown));
                }
            }
        }
        // The clip is opened to the whole screen, not to the one before this call.
        g.setClip(0, 0, width, MainCanvas.canvasHeight);
    }

    private static void drawRoomRow(Graphics g, Menu item, boolean selected, int y, int width, int rowHeight) {
        Font font = item.kind == 1 ? MainCanvas.boldFont : MainCanvas.smallFont;
        String text = item.text == null ? "" : item.text;
        int x = 4;
        int color = 0;
        switch (item.kind) {
            case 1:
                text = (item.expanded ? "- " : "+ ") + text;
                break;
            case 2:
                // Rooms and "more" rows are indented under their category.
                x = 16;
                if (item.favourite)
                    text = "* " + text;
                break;
            case 3:
                x = 16;
                color = 0x909090;
                break;
            default:
                color = 0x3060c0;
                break;
        }
        if (selected) {
            g.setColor(0x3060c0);
            g.fillRect(0, y, width, rowHeight);
            color = 0xffffff;
        }
        text = ConnectionWorker.cut(text, font, width - x - 6);
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        if (item.kind == 4) {
            // A link is underlined one pixel below the baseline.
            int line = y + 1 + font.getBaselinePosition() + 1;
            g.drawLine(x, line, x + font.stringWidth(text), line);
        }
    }

    /** 3 on the chat rooms list: a page up. */
    public void pageUp() {
        synchronized (items) {
            // A page keeps one row of the previous one in view; at least one row moves.
            moveTo(visibleFrom(-Math.max(1, listRows() - 1)));
        }
    }

    /** 9 on the chat rooms list: a page down. */
    public void pageDown() {
        synchronized (items) {
            moveTo(visibleFrom(Math.max(1, listRows() - 1)));
        }
    }

    public void clear() {
        items.removeAllElements();
    }

    public void add(Menu item) {
        items.addElement(item);
    }

    public void addChild(Menu item) {
        items.addElement(item);
    }

    /** The palette's cell of the key gets the image. */
    public void putItem(Object id, Image image, String key) {
        synchronized (items) {
            for (int i = 0;i < items.size();i++) {
                Menu cell = (Menu) items.elementAt(i);
                // Every cell with the key gets the image; a null key matches none. The repaint is
                // asked for after the lock is released.
                if (key != null && key.equals(cell.key))
                    cell.image = image;
            }
        }
        if (owner != null)
            owner.requestRepaint(2);
    }

    public void addImage(String name, Image image, String key) {
    }

    /**
     * Plays the sound, its type sniffed from its first bytes. It is done at
     * once when no player can be made or playing fails.
     */
    public void start() {
        try {
            String type = audioType();
            // With no known type, no player is made.
            Player p = type == null ? null : Manager.createPlayer(new ByteArrayInputStream(data), type);
            if (p == null)
                return;
            player = p;
            // The listener is added before the player starts, so an end or error that comes early
            // still closes it; it may run on the player's own thread.
            p.addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player source, String event, Object eventData) {
                    if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event))
                        stopSound(source);
                }
            });
            p.realize();
            p.prefetch();
            p.start();
            startTime = System.currentTimeMillis();
            // played is set only once start returned without an exception.
            played = true;
        }catch(Exception e) {
            stopSound(player);
        }
    }

    private void stopSound(Player p) {
        if (p == null)
            return;
        p.close();
        // Only the current player clears the field, so a late event from an older player leaves a
        // newer one in place.
        if (player == p)
            player = null;
    }

    private String audioType() {
        if (dataStarts("RIFF"))
            return "audio/x-wav";
        if (dataStarts("MThd"))
            return "audio/midi";
        if (dataStarts(".snd"))
            return "audio/basic";
        // MP3 is an ID3 tag, or a frame starting with the bytes 0xFF 0xFB.
        if (dataStarts("ID3") || data.length > 1 && data[0] == (byte) 0xff && data[1] == (byte) 0xfb)
            return "audio/mpeg";
        if (dataStarts("#!AMR"))
            return "audio/amr";
        return null;
    }

    private boolean dataStarts(String magic) {
        if (data.length < magic.length())
            return false;
        for (int i = 0;i < magic.length();i++)
            if (data[i] != (byte) magic.charAt(i))
                return false;
        return true;
    }

    public Vector children() {
        return items;
    }

    // ---- the emoticon palette: a grid of square cells over the whole screen

    private static int cellSize() {
        // Square cells, a line high plus 6 px.
        return MainCanvas.lineHeight + 6;
    }

    private static int columns() {
        return Math.max(1, MainCanvas.canvasWidth / cellSize());
    }

    private static int paletteBar() {
        return MainCanvas.boldFont.getHeight() + 4;
    }

    private static int paletteRows() {
        return Math.max(1, (MainCanvas.canvasHeight - paletteBar() - 2) / cellSize());
    }

    /** Draws the palette; returns the selected cell's key, null when empty. */
    public String drawPalette(Graphics g) {
        int width = MainCanvas.canvasWidth;
        int height = MainCanvas.canvasHeight;
        int cell = cellSize();
        int cols = columns();
        int rows = paletteRows();
        int bar = paletteBar();
        g.setClip(0, 0, width, height);
        Strings.fillBackground(g, 0, 0, width, height);
        g.setColor(0x3060c0);
        g.fillRect(0, 0, width, bar);
        g.setColor(0xffffff);
        g.setFont(MainCanvas.boldFont);
        g.drawString(Strings.get(155), 4, 2, Graphics.TOP | Graphics.LEFT);
        synchronized (items) {
            // An empty palette returns before drawing any cell.
            if (items.isEmpty())
                return null;
            selected = Math.max(0, Math.min(selected, items.size() - 1));
            int row = selected / cols;
            // listTop here is the first palette row shown, moved so the selected cell's row stays
            // in view.
            if (row < listTop)
                listTop = row;
            if (row >= listTop + rows)
                listTop = row - rows + 1;
            // The grid is centred: e.g. width 176 and 20 px cells give 8 columns and 8 px on each
            // side.
            int left = (width - cols * cell) / 2;
            Font font = MainCanvas.smallFont;
            g.setFont(font);
            for (int i = listTop * cols;i < items.size() && i < (listTop + rows) * cols;i++) {
                Menu item = (Menu) items.elementAt(i);
                int x = left + i % cols * cell;
                int y = bar + 2 + (i / cols - listTop) * cell;
                // Each cell is clipped so a large image or key cannot spill into its neighbours.
                g.setClip(x, y, cell, cell);
                if (item.image != null) {
                    g.drawImage(item.image, x + cell / 2, y + cell / 2, Graphics.HCENTER | Graphics.VCENTER);
                }else if (item.key != null) {
                    g.setColor(0x909090);
                    g.drawString(item.key, x + cell / 2, y + (cell - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                }
                if (i == selected) {
                    g.setColor(0x3060c0);
                    g.drawRect(x, y, cell - 1, cell - 1);
                    g.drawRect(x + 1, y + 1, cell - 3, cell - 3);
                }
            }
            g.setClip(0, 0, width, height);
            return ((Menu) items.elementAt(selected)).key;
        }
    }

    /** The palette's selected key, null when empty. */
    public String selectedKey() {
        synchronized (items) {
            return items.isEmpty() ? null : ((Menu) items.elementAt(Math.min(selected, items.size() - 1))).key;
        }
    }

    /** Moves the palette's selection by steps cells; a row move stays in its column. */
    private boolean moveCell(int steps, boolean rows) {
        synchronized (items) {
            int last = items.size() - 1;
            int cols = columns();
            int index = selected + steps;
            // A row move above the first row stays in its column on the first row; a cell move
            // stops at the first cell.
            if (index < 0)
                index = rows ? selected % cols : 0;
            if (index > last)
                index = rows ? Math.min(last, last / cols * cols + selected % cols) : last;
            // An empty palette never moves.
            return last >= 0 && moveTo(index);
        }
    }

    /** UP on the chat rooms list: true when the selection moved. */
    public boolean selectUp() {
        synchronized (items) {
            return moveTo(visibleFrom(-1));
        }
    }

    /** DOWN on the chat rooms list (also when the key repeats): true when the selection moved. */
    public boolean moveSelection(boolean repeated) {
        synchronized (items) {
            return moveTo(visibleFrom(1));
        }
    }

    /** 1 on the chat rooms list: the first row. */
    public boolean jumpTop() {
        synchronized (items) {
            return moveTo(visibleFrom(-items.size()));
        }
    }

    /** 7 on the chat rooms list: the last visible row. */
    public boolean jumpBottom() {
        synchronized (items) {
            return moveTo(visibleFrom(items.size()));
        }
    }

    /** UP on the palette: true when the selection moved. */
    public boolean scrollUp() {
        return moveCell(-columns(), true);
    }

    public boolean scrollDown() {
        return moveCell(columns(), true);
    }

    public boolean scrollLeft() {
        return moveCell(-1, false);
    }

    public boolean scrollRight() {
        return moveCell(1, false);
    }

    /** 3 on the palette: a screen of rows up. */
    public boolean skipUp() {
        return moveCell(-columns() * paletteRows(), true);
    }

    /** 9 on the palette: a screen of rows down. */
    public boolean skipDown() {
        return moveCell(columns() * paletteRows(), true);
    }

    /**
     * True before the sound starts, after its end, or when it could not play
     * (also when it has not moved 2 s after its start: MicroEmulator's
     * player of data it cannot decode never ends).
     */
    public boolean isDone() {
        // Read once, since the listener may clear the field meanwhile.
        Player p = player;
        try {
            if (p != null && played && System.currentTimeMillis() - startTime > 2000 && p.getMediaTime() == 0)
                stopSound(p);
        }catch(RuntimeException e) {
            stopSound(p);
        }
        return player == null;
    }

    // ---- tabs; a chat tab (types 3 to 6) keeps its lines in items

    /** A chat tab keeps at most this many lines. */
    static final int MAX_LINES = 100;

    /** The chat's kind: 1 private, 2 group chat, 3 room. */
    public int listKind() {
        return kind;
    }

    /** The chat's network: 1 Roshan, 4 MSN, 6 Yahoo, 8 AIM, 5 ICQ, 7 GTalk. */
    public int contactType() {
        return network;
    }

    /** The chat's kind (read for the chat tabs only). */
    public int state() {
        return kind;
    }

    public int typeCode() {
        return network;
    }

    public int chatId() {
        return id;
    }

    public int chatType() {
        return kind;
    }

    public String recipient() {
        return target;
    }

    public String groupTitle() {
        return title;
    }

    /** Draws the chat below the tab bar: its title, then its last lines. */
    public void drawChat(Graphics g) {
        int width = MainCanvas.canvasWidth;
        int top = MainCanvas.footerHeight;
        int bottom = MainCanvas.canvasHeight;
        Font bold = MainCanvas.boldFont;
        int bar = chatBarHeight();
        g.setClip(0, top, width, bottom - top);
        Strings.fillBackground(g, 0, top, width, bottom - top);
        g.setColor(0x3060c0);
        g.fillRect(0, top, width, bar);
        g.setColor(0xffffff);
        g.setFont(bold);
        g.drawString(ConnectionWorker.cut(ConnectionWorker.label(this), bold, width - 8), 4, top + 2,
                     Graphics.TOP | Graphics.LEFT);
        g.setClip(0, top + bar, width, bottom - top - bar);
        synchronized (items) {
            Vector rows = chatRows();
            int last = lastTop(rows);
            // Following the end shows the last rows; otherwise the view starts at chatTop, clamped
            // when the chat got shorter.
            int first = followEnd ? last : Math.min(chatTop, last);
            int y = top + bar + 1;
            for (int i = first;i < rows.size() && y < bottom;i++) {
                Menu row = (Menu) rows.elementAt(i);
                drawChatRow(g, row, 4, y);
                // A row's position is its height.
                y += row.position;
            }
            // The bar shows only when some rows are out of view.
            if (first > 0 || last > first) {
                int height = bottom - top - bar;
                g.setColor(0xd0d8f0);
                g.fillRect(width - 3, top + bar, 3, height);
                g.setColor(0x3060c0);
                g.fillRect(width - 3, top + bar + height * first / rows.size(),
                           3, Math.max(3, height * (rows.size() - last) / rows.size()));
            }
        }
        g.setClip(0, 0, width, bottom);
    }

    private static int chatBarHeight() {
        return MainCanvas.boldFont.getHeight() + 4;
    }

    private static int chatViewHeight() {
        return MainCanvas.canvasHeight - MainCanvas.footerHeight - chatBarHeight() - 2;
    }

    private static void drawChatRow(Graphics g, Menu row, int x, int y) {
        Font font = MainCanvas.smallFont;
        g.setFont(font);
        g.setColor(row.tag);
        for (int i = 0;i < row.items.size();i++) {
            Object piece = row.items.elementAt(i);
            if (piece instanceof Image) {
                Image image = (Image) piece;
                // Pieces are aligned to the bottom of their row, so text lines up beside taller
                // emoticons.
                g.drawImage(image, x, y + row.position - image.getHeight(), Graphics.TOP | Graphics.LEFT);
                x += image.getWidth() + 1;
            }else {
                g.drawString((String) piece, x, y + row.position - font.getHeight(), Graphics.TOP | Graphics.LEFT);
                x += font.stringWidth((String) piece);
            }
        }
    }

    /** The rows of all the lines, as wide as the view. */
    private Vector chatRows() {
        // Leaves the 4 px left margin and the 3 px scroll bar out of the width.
        int width = MainCanvas.canvasWidth - 10;
        Vector rows = new Vector();
        for (int i = 0;i < items.size();i++) {
            Vector lineRows = chatLineRows((Menu) items.elementAt(i), width);
            for (int j = 0;j < lineRows.size();j++)
                rows.addElement(lineRows.elementAt(j));
        }
        return rows;
    }

    /** The first row shown when the view is at the end. */
    private static int lastTop(Vector rows) {
        int height = chatViewHeight();
        int top = rows.size();
        int used = 0;
        while (top > 0) {
            int rowHeight = ((Menu) rows.elementAt(top - 1)).position;
            if (used + rowHeight > height)
                break;
            used += rowHeight;
            top--;
        }
        // When even the last row is taller than the view, it is still shown from its top. E.g.
        // with a 100 px view and 14 px rows, 7 rows fit, so 10 rows give 3.
        return top == rows.size() && top > 0 ? top - 1 : top;
    }

    /**
     * Lays a line out in rows (Menus: items the pieces, Strings and emoticon
     * Images; position the height; tag the colour). The rows are kept in
     * the line's items, its position is the width they were made for and
     * its flag is set when every emoticon had its image.
     */
    private Vector chatLineRows(Menu line, int width) {
        // The rows are reused only when laid out for this width with every emoticon image.
        // Otherwise the line is laid out again each time, so images that arrive later replace
        // their text. New lines have position -1 and so are always laid out.
        if (line.position == width && line.flag)
            return line.items;
        Font font = MainCanvas.smallFont;
        // System lines (source 2 or style 6) are grey and carry no sender.
        boolean system = line.kind == 2 || line.state == 6;
        // An explicit colour wins; otherwise the user's own lines (source 0) are blue and all
        // others black.
        int color = line.tag != -1 ? line.tag : system ? 0x909090 : line.kind == 0 ? 0x3060c0 : 0;
        Vector pieces = new Vector();
        if (!system && line.contactName != null)
            pieces.addElement(line.contactName + ": ");
        String text = line.text == null ? "" : line.text;
        boolean complete = true;
        Vector keys = new Vector();
        // With emoticons turned off, no keys are read and the text stays plain.
        boolean emoticons = owner == null || owner.chatView == null || owner.chatView.showEmoticons;
        for (int i = 0;emoticons && line.key != null && i < line.key.length();) {
            int end = line.key.indexOf(' ', i);
            if (end < 0)
                end = line.key.length();
            // Doubled spaces give no empty key.
            if (end > i)
                keys.addElement(line.key.substring(i, end));
            i = end + 1;
        }
        StringBuffer plain = new StringBuffer();
        for (int i = 0;i < text.length();) {
            String key = null;
            for (int k = 0;k < keys.size();k++) {
                String candidate = (String) keys.elementAt(k);
                // The longest key matching here wins, so a longer key is taken before a shorter
                // one that is its prefix.
                if (text.startsWith(candidate, i) && (key == null || candidate.length() > key.length()))
                    key = candidate;
            }
            if (key != null) {
                Image image = emoticon(key);
                if (image != null) {
                    if (plain.length() > 0)
                        pieces.addElement(plain.toString());
                    plain.setLength(0);
                    pieces.addElement(image);
                    i += key.length();
                    continue;
                }
                // Without its image, the key stays as text, one character at a time, and the line
                // is laid out again next time.
                complete = false;
            }
            plain.append(text.charAt(i));
            i++;
        }
        if (plain.length() > 0)
            pieces.addElement(plain.toString());

        Vector rows = new Vector();
        Menu row = chatRow(rows, color, font);
        StringBuffer run = new StringBuffer();
        int x = 0;
        for (int p = 0;p < pieces.size();p++) {
            Object piece = pieces.elementAt(p);
            if (piece instanceof Image) {
                Image image = (Image) piece;
                int w = image.getWidth() + 1;
                // An image that does not fit starts a new row unless the row is empty; the row
                // grows to the tallest image.
                if (x + w > width && x > 0) {
                    endRun(row, run);
                    row = chatRow(rows, color, font);
                    x = 0;
                }
                endRun(row, run);
                row.items.addElement(image);
                row.position = Math.max(row.position, image.getHeight());
                x += w;
                continue;
            }
            String s = (String) piece;
            for (int i = 0;i < s.length();) {
                if (s.charAt(i) == '\n') {
                    endRun(row, run);
                    row = chatRow(rows, color, font);
                    x = 0;
                    i++;
                    continue;
                }
                int wordEnd = i;
                while (wordEnd < s.length() && s.charAt(wordEnd) != ' ' && s.charAt(wordEnd) != '\n')
                    wordEnd++;
                // A word takes its trailing spaces with it; only the word itself is measured for
                // fit, but the spaces move x.
                int end = wordEnd;
                while (end < s.length() && s.charAt(end) == ' ')
                    end++;
                // The x > 0 test means a word is moved to a new row only once, never onto an empty
                // one.
                if (x > 0 && x + font.substringWidth(s, i, wordEnd - i) > width) {
                    endRun(row, run);
                    row = chatRow(rows, color, font);
                    x = 0;
                }
                // A word wider than the whole width is cut after as many characters as fit, at
                // least one, and the rest goes on the next row.
                if (x == 0 && font.substringWidth(s, i, wordEnd - i) > width) {
                    int n = 1;
                    while (i + n < wordEnd && font.substringWidth(s, i, n + 1) <= width)
                        n++;
                    run.append(s.substring(i, i + n));
                    endRun(row, run);
                    row = chatRow(rows, color, font);
                    i += n;
                    continue;
                }
                run.append(s.substring(i, end));
                x += font.substringWidth(s, i, end - i);
                i = end;
            }
        }
        endRun(row, run);
        // Drops a trailing empty row, as after a final newline or a cut word, but keeps one so an
        // empty line still takes a row's height.
        if (row.items.isEmpty() && rows.size() > 1)
            rows.removeElement(row);
        line.items = rows;
        // On a line, position is the width it was laid out for; on a row, it is the row's height.
        line.position = width;
        line.flag = complete;
        return rows;
    }

    private static Menu chatRow(Vector rows, int color, Font font) {
        Menu row = new Menu(0);
        row.tag = color;
        row.position = font.getHeight();
        rows.addElement(row);
        return row;
    }

    private static void endRun(Menu row, StringBuffer run) {
        if (run.length() > 0)
            row.items.addElement(run.toString());
        run.setLength(0);
    }

    /** The image of the emoticon, or null while it has none. */
    private Image emoticon(String key) {
        if (owner == null)
            return null;
        try {
            Menu item = owner.getItem(key);
            if (item == null)
                return null;
            if (item.image != null)
                return item.image;
            // Otherwise the first of its images is used.
            if (item.images != null && item.images.length > 0)
                return item.images[0];
        }catch(Exception e) {
        }
        // Any failure to get the image counts as none.
        return null;
    }

    /** Moves the chat's view by rows (up when negative): true when it moved. */
    private boolean scrollChat(int rows) {
        synchronized (items) {
            int last = lastTop(chatRows());
            int top = followEnd ? last : Math.min(chatTop, last);
            int next = Math.max(0, Math.min(last, top + rows));
            chatTop = next;
            // Reaching the end makes the view follow new lines again; scrolling up leaves it where
            // it is.
            followEnd = next >= last;
            return next != top;
        }
    }

    private static int chatPage() {
        // A page is the rows of small-font height that fit, less one kept from the previous page,
        // at least 1; rows with images are taller.
        return Math.max(1, chatViewHeight() / MainCanvas.smallFont.getHeight() - 1);
    }

    public boolean scrollLineUp() {
        return scrollChat(-1);
    }

    public boolean scrollLineDown() {
        return scrollChat(1);
    }

    public boolean scrollPageUp() {
        return scrollChat(-chatPage());
    }

    public boolean scrollPageDown() {
        return scrollChat(chatPage());
    }

    public boolean scrollToTop() {
        // Far beyond any chat's length; scrollChat clamps it to the ends.
        return scrollChat(-100000);
    }

    public boolean scrollToBottom() {
        return scrollChat(100000);
    }

    /**
     * Adds a line to the chat: source 0 the user, 1 the other party, 2 the
     * system; extra the emoticon keys in the text (space separated, may be
     * null); style 6 a system notice; color -1 the default one.
     */
    public void addLine(int source, String sender, String text, String extra, short style, int id, int color, Object data) {
        Menu line = new Menu(id);
        line.kind = source;
        line.contactName = sender;
        line.text = text;
        line.key = extra;
        line.state = style;
        line.tag = color;
        // -1 makes the line always laid out on its first draw.
        line.position = -1;
        synchronized (items) {
            items.addElement(line);
            if (items.size() > MAX_LINES) {
                Menu first = (Menu) items.elementAt(0);
                items.removeElementAt(0);
                if (!followEnd)
                    chatTop = Math.max(0, chatTop - Math.max(1, first.items.size()));
            }
        }
        if (owner == null || owner.connectionWorker == null)
            return;
        ConnectionWorker tabs = owner.connectionWorker;
        if (tabs.tabAt(tabs.current) != this) {
            // A line in a tab not shown raises its unread count and the blink, unless it is the
            // user's own.
            if (source != 0) {
                unread++;
                tabs.updateBlink();
            }
            owner.requestRepaint(MainCanvas.screenId == 50 ? 3 : 1);
        }else {
            owner.requestRepaint(2);
        }
    }
}
