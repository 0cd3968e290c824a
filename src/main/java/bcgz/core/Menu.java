package bcgz.core;

import com.quavovia.Roshan.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The client's general item. It serves as:
 * a settings field (a short key in {@link #id} and a String, int or long
 * value, see {@link Settings});
 * a menu or an alert (a {@link #menuType}, a title, {@link #items} or a
 * text) layered over the current screen;
 * an entry of a menu (its text, value, id and state: 1 enabled, 2 disabled);
 * and the contacts list, the emoticon palette, a tab and an image or cache
 * record of the other parts.
 */
public class Menu {

    static final byte KIND_STRING = 0;
    static final byte KIND_INT = 1;
    static final byte KIND_LONG = 2;

    // settings field
    byte valueType;
    long number;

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

    // contacts, palette and tabs
    public int kind;
    public int contactId;
    public boolean expanded;
    public boolean extended;
    public boolean flag;
    public boolean pendingAck;
    public boolean visible;
    public boolean dirty;
    public String url;
    public String label;
    public int type;
    public Menu account;
    public ChatItem config;
    public ChatItem view;
    public boolean hasOptions;
    public boolean locked;
    public String groupName;

    // image and cache record
    public String key;
    public String aliases;
    public Image image;
    public Image[] images;
    public long priority;
    public String recordName;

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

    public Menu(int menuType, String title, boolean sorted) {
        this.menuType = menuType;
        this.title = title;
    }

    /** An alert: its title and, through {@link #setText}, its message. */
    public Menu(int menuType, String title, boolean sorted, boolean modal) {
        this(menuType, title, sorted);
    }

    public Menu(MainCanvas canvas) {
    }

    public Menu(MainCanvas canvas, boolean sorted) {
    }

    public Menu(String text, int kind, int contactId, int icon, String url, String label) {
        this.text = text;
        this.kind = kind;
        this.contactId = contactId;
        this.url = url;
        this.label = label;
    }

    public Menu(int id) {
        this.id = id;
    }

    public Menu(byte[] data) {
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
        item.position = position;
        item.submenu = submenu;
        item.shortcut = shortcut;
        item.separator = separator;
        items.insertElementAt(item, position);
    }

    /** Ends the building of a menu: the first enabled entry is selected. */
    public void finish() {
        selected = 0;
        while (selected < items.size() - 1 && ((Menu) items.elementAt(selected)).state == 2)
            selected++;
        firstItem = 0;
        firstLine = 0;
    }

    /** Sorts the entries by their text, then ends the building. */
    public void sort() {
        for (int i = 1;i < items.size();i++) {
            Menu item = (Menu) items.elementAt(i);
            int j = i;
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
        for (int i = firstLine;i < lines.size() && y + font.getHeight() < MainCanvas.contentBottom;i++) {
            g.drawString((String) lines.elementAt(i), x + 6, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }

    /** Draws a menu at the given corner, sized to its entries. */
    public void drawAt(Graphics g, int x, int y) {
        Font font = MainCanvas.smallFont;
        int rowHeight = font.getHeight() + 2;
        int rows = Math.min(items.size(), Math.max(1, (MainCanvas.contentBottom - y - rowHeight - 8) / rowHeight));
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
        if (text == null)
            return lines;
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                   && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ')
                    lastSpace = end;
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start)
                end = lastSpace;
            if (end == start)
                end++;
            lines.addElement(text.substring(start, end));
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        return lines;
    }

    /** UP on a menu: the entry above. */
    public void open() {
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
        selected = Math.max(0, Math.min(items.size() - 1, selected + 5));
    }

    /** RIGHT on a menu: true when the selected entry opens a submenu. */
    public boolean closesOnRight() {
        return selected < items.size() && ((Menu) items.elementAt(selected)).submenu;
    }

    /** UP on an alert: true when it scrolled. */
    public boolean canBack() {
        if (firstLine == 0)
            return false;
        firstLine--;
        return true;
    }

    /** DOWN on an alert: true when it scrolled. */
    public boolean canForward() {
        if (firstLine >= wrap(text, MainCanvas.smallFont, MainCanvas.canvasWidth - 8).size() - 1)
            return false;
        firstLine++;
        return true;
    }

    public int countUnread() {
        return 0;
    }

    // ---- contacts list and emoticon palette

    public int selectedIndex() {
        return selected;
    }

    public int count() {
        return items.size();
    }

    public Menu findItem(int index) {
        return (Menu) items.elementAt(index);
    }

    public Menu lookupById(int contactId) {
        for (int i = 0;i < items.size();i++) {
            if (((Menu) items.elementAt(i)).contactId == contactId)
                return (Menu) items.elementAt(i);
        }
        return null;
    }

    public void removeItem(int contactId) {
        Menu item = lookupById(contactId);
        if (item != null)
            items.removeElement(item);
    }

    public void addItem(Menu item, boolean first) {
        if (first)
            items.insertElementAt(item, 0);
        else
            items.addElement(item);
    }

    public void setItemFlag(boolean expanded, Menu item) {
        item.expanded = expanded;
    }

    public void clearChildren() {
        items.removeAllElements();
    }

    public void draw(Graphics g) {
    }

    public void pageUp() {
    }

    public void pageDown() {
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

    public void putItem(Object id, Image image, String key) {
    }

    public void addImage(String name, Image image, String key) {
    }

    public void start() {
    }

    public Vector children() {
        return items;
    }

    public String selectedText(Graphics g) {
        return null;
    }

    public boolean selectUp() {
        return false;
    }

    public boolean moveSelection(boolean down) {
        return false;
    }

    public boolean jumpTop() {
        return false;
    }

    public boolean jumpBottom() {
        return false;
    }

    public boolean scrollUp() {
        return false;
    }

    public boolean scrollDown() {
        return false;
    }

    public boolean scrollLeft() {
        return false;
    }

    public boolean scrollRight() {
        return false;
    }

    public boolean skipUp() {
        return false;
    }

    public boolean skipDown() {
        return false;
    }

    public boolean isDone() {
        return true;
    }

    // ---- tabs

    public int listKind() {
        return kind;
    }

    public int contactType() {
        return type;
    }

    public int state() {
        return state;
    }

    public int typeCode() {
        return type;
    }

    public int chatId() {
        return contactId;
    }

    public int chatType() {
        return type;
    }

    public String recipient() {
        return target;
    }

    public String groupTitle() {
        return title;
    }

    public void drawTitle(Graphics g) {
    }

    public boolean scrollLineUp() {
        return false;
    }

    public boolean scrollLineDown() {
        return false;
    }

    public boolean scrollPageUp() {
        return false;
    }

    public boolean scrollPageDown() {
        return false;
    }

    public boolean scrollToTop() {
        return false;
    }

    public boolean scrollToBottom() {
        return false;
    }

    public void update(int source, String sender, String text, String extra, short style, int id, int color, Object data) {
    }
}
