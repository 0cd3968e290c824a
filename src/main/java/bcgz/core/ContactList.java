package bcgz.core;

import app.launcher.MidletHost;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Strings;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The contact list screen (the roster tab). Its rows are
 * {@link ContactInfo}s in the server's order: groups (type 0, id = the
 * group id), contacts (type 1) and the user's own row (type 8). The rows
 * shown are the own row, the groups and the contacts of the expanded
 * groups (the online ones only when {@link #filterOn} is set); size(),
 * infoAt() and index() count these. The complete list is cached in the
 * record stores "44" (a row a record) and "43" (the cache is complete).
 */
public class ContactList {

    public boolean autoRefresh;
    /** Hides the offline contacts. */
    public boolean filterOn;

    private static final String CACHE = "44";
    private static final String CACHE_DONE = "43";

    /** The list the cache belongs to: clearCache() empties it. */
    private static ContactList last;

    private MainCanvas canvas;
    /** All the rows, in the server's order. */
    private Vector contacts = new Vector();
    /** The rows as they came (Settings), for the cache. */
    private Vector rows = new Vector();
    /** The rows shown. */
    private Vector visible = new Vector();
    private boolean dirty = true;
    private boolean builtFilter;
    private int index;
    private int top;
    /** The selected row, by its type and id: -1 when none was chosen. */
    private int selType = -1;
    private int selId;
    /** The next row starts a new list. */
    private boolean fresh = true;
    /** The list is complete (cache read or roster received to the end). */
    private boolean complete;
    /** The ids of the groups the user closed, kept when a new list comes. */
    private Vector collapsed = new Vector();

    public ContactList(MainCanvas canvas) {
        this.canvas = canvas;
        // The newest list is the one clearCache() empties.
        last = this;
    }

    public void start() {
    }

    /** Deletes the cache; the list in use becomes empty. */
    public static void clearCache() {
        deleteCache();
        ContactList list = last;
        if (list != null) {
            // Locks on the list, as its synchronized methods do.
            synchronized (list) {
                list.startList();
                list.fresh = true;
            }
        }
    }

    /**
     * Reads the list back from the cache when it is complete (nobody is
     * known online yet), else empties it. The next row starts a new list.
     */
    public synchronized void reload() {
        startList();
        fresh = true;
        // Only a cache marked complete is read; otherwise the list stays empty until the server's
        // roster comes.
        if (!isReady())
            return;
        RecordStore rs = null;
        try {
            // Opened without creating it, so a missing store throws and the list is emptied.
            rs = MidletHost.openRecordStore(CACHE, false, -91, 1);
            int next = rs.getNextRecordID();
            // Record ids run from 1 to the one before the next id; deleted ids are skipped.
            for (int id = 1;id < next;id++) {
                byte[] data;
                try {
                    data = rs.getRecord(id);
                }catch(InvalidRecordIDException e) {
                    continue;
                }
                if (data == null)
                    continue;
                Settings row = new Settings();
                row.load(new ByteArrayInputStream(data));
                // Read with offline true, so every contact from the cache shows as offline.
                add(row, true);
            }
            complete = true;
        }catch(Exception e) {
            // Any failure drops the rows already read, so a broken cache never leaves part of a
            // list.
            startList();
        }
        // Also runs after a failure, when rs may still be null.
        MainCanvas.closeStore(rs);
    }

    /** Nothing animates: the rows stay. */
    public void clear() {
    }

    public void refresh() {
    }

    /**
     * Takes a row of the server's roster (packet 400). The first row after
     * loaded() or reload() starts a new list.
     */
    public synchronized void load(Settings row) {
        if (fresh) {
            startList();
            fresh = false;
        }
        add(row, false);
    }

    /** The roster's last row has come: the rows are kept as the cache. */
    public void loaded() {
        // The rows are copied under the lock and written outside it, so drawing does not wait for
        // the record store.
        Vector done;
        synchronized (this) {
            // A roster with no rows still empties the old list.
            if (fresh)
                startList();
            fresh = true;
            complete = true;
            dirty = true;
            done = new Vector();
            for (int i = 0;i < rows.size();i++)
                done.addElement(rows.elementAt(i));
        }
        save(done);
        repaint();
    }

    /**
     * A contact's presence changed, and its status text when it is not
     * null. A presence below 0 leaves the presence as it is.
     */
    public void setPresence(String user, int presence, String text) {
        if (user == null)
            return;
        boolean changed = false;
        synchronized (this) {
            for (int i = 0;i < contacts.size();i++) {
                ContactInfo c = (ContactInfo) contacts.elementAt(i);
                // Matches the name exactly; every row with that name is updated.
                if (!user.equals(c.name))
                    continue;
                // The two fields are kept equal; only a real change marks the list for a rebuild.
                if (presence >= 0 && (c.nameType != presence || c.roshanPresence != presence)) {
                    c.nameType = presence;
                    c.roshanPresence = presence;
                    changed = true;
                }
                if (text != null && !text.equals(c.status)) {
                    c.status = text;
                    changed = true;
                }
            }
            if (changed)
                dirty = true;
        }
        if (changed)
            repaint();
    }

    /** The cache is complete. */
    public boolean isReady() {
        RecordStore rs = null;
        boolean ready = false;
        try {
            rs = MidletHost.openRecordStore(CACHE_DONE, false, -91, 1);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                // The cache counts as complete only when the first record starts with 1.
                ready = data != null && data.length > 0 && data[0] == 1;
            }
        }catch(Exception e) {
        }
        MainCanvas.closeStore(rs);
        return ready;
    }

    /** The list holds a complete roster, from the cache or the server. */
    public synchronized boolean isLoaded() {
        return complete;
    }

    public synchronized int size() {
        build();
        return visible.size();
    }

    /** Returns the shown row i, or null when there is none. */
    public synchronized ContactInfo infoAt(int i) {
        build();
        if (i < 0 || i >= visible.size())
            return null;
        return (ContactInfo) visible.elementAt(i);
    }

    /** Returns the contacts (rows of type 1), shown or not, in order. */
    public synchronized Vector getContacts() {
        Vector found = new Vector();
        for (int i = 0;i < contacts.size();i++) {
            ContactInfo c = (ContactInfo) contacts.elementAt(i);
            if (c.type == 1)
                found.addElement(c);
        }
        return found;
    }

    /** Returns the titles of the groups, for the forms that put a contact in one. */
    public synchronized Vector getGroupNames() {
        Vector found = new Vector();
        for (int i = 0;i < contacts.size();i++) {
            ContactInfo c = (ContactInfo) contacts.elementAt(i);
            if (c.type == 0)
                found.addElement(c.title);
        }
        return found;
    }

    /** Draws the list below the tab bar; returns the height it used. */
    public synchronized int draw(Graphics g, boolean selectionOnly) {
        build();
        int y = MainCanvas.footerHeight;
        int width = MainCanvas.canvasWidth;
        int bottom = MainCanvas.canvasHeight;
        Strings.fillBackground(g, 0, y, width, bottom - y);
        Font plain = plainFont();
        if (visible.size() == 0) {
            g.setFont(plain);
            g.setColor(0);
            g.drawString(text(238, "Loading... "), 4, y + 4, Graphics.TOP | Graphics.LEFT);
            return MainCanvas.canvasHeight;
        }
        int height = rowHeight();
        int shown = shownRows();
        // Moves the window to keep the selected row in view; with 8 rows shown and index 15, top
        // becomes 8.
        if (index < top)
            top = index;
        if (index >= top + shown)
            top = index - shown + 1;
        // Clamped so the last page is full, and to 0 when every row fits.
        if (top > visible.size() - shown)
            top = visible.size() - shown;
        if (top < 0)
            top = 0;
        int textWidth = width;
        if (visible.size() > shown) {
            textWidth = width - 4;
            // The scroll bar is in proportion: a 160 px area, 40 rows, top 10 and 8 shown draw a
            // 32 px bar 40 px down.
            int barTop = y + (bottom - y) * top / visible.size();
            int barHeight = Math.max(4, (bottom - y) * shown / visible.size());
            g.setColor(0x909090);
            g.fillRect(width - 3, barTop, 2, barHeight);
        }
        for (int i = top;i < visible.size() && y < bottom;i++) {
            drawRow(g, (ContactInfo) visible.elementAt(i), y, textWidth, height, i == index);
            y += height;
        }
        return MainCanvas.canvasHeight;
    }

    public synchronized int index() {
        build();
        return index;
    }

    /** Selects the row above, or the last from the first. */
    public synchronized void selectPrevious() {
        build();
        if (visible.size() == 0)
            return;
        select(index > 0 ? index - 1 : visible.size() - 1);
    }

    /** Selects the row below; from the last, the first unless the key repeats. */
    public void selectNext(boolean repeated) {
        synchronized (this) {
            build();
            if (visible.size() == 0)
                return;
            // From the last row with the key repeating, the selection stays and nothing is
            // repainted.
            if (index < visible.size() - 1)
                select(index + 1);
            else if (!repeated)
                select(0);
            else
                return;
        }
        repaint();
    }

    /** Opens (expand) or closes the group of the shown row i; it stays selected. */
    public synchronized void toggle(boolean expand, int i) {
        ContactInfo c = infoAt(i);
        if (c == null)
            return;
        c.expanded = expand;
        // Any row's flag is set, but only groups are remembered in collapsed and change what is
        // shown.
        if (c.type != 0)
            return;
        Integer id = new Integer(c.id);
        if (expand)
            collapsed.removeElement(id);
        else if (!collapsed.contains(id))
            collapsed.addElement(id);
        // The selection is pinned to the group, so the rebuild keeps it on the toggled row.
        selType = c.type;
        selId = c.id;
        dirty = true;
        build();
    }

    public void pageUp() {
        synchronized (this) {
            build();
            if (visible.size() == 0)
                return;
            int shown = shownRows();
            // The window moves too, so the page turns by a whole screen.
            top = Math.max(0, top - shown);
            select(Math.max(0, index - shown));
        }
        repaint();
    }

    public void pageDown() {
        synchronized (this) {
            build();
            if (visible.size() == 0)
                return;
            int shown = shownRows();
            // top may pass the end here; draw() clamps it.
            top += shown;
            select(Math.min(visible.size() - 1, index + shown));
        }
        repaint();
    }

    public void toTop() {
        synchronized (this) {
            build();
            if (visible.size() == 0)
                return;
            top = 0;
            select(0);
        }
        repaint();
    }

    public void toBottom() {
        synchronized (this) {
            build();
            if (visible.size() == 0)
                return;
            select(visible.size() - 1);
        }
        repaint();
    }

    /** Empties the list, keeping the groups the user closed. */
    private void startList() {
        for (int i = 0;i < contacts.size();i++) {
            ContactInfo c = (ContactInfo) contacts.elementAt(i);
            Integer id = new Integer(c.id);
            // The ids of the closed groups are kept, so the new list shows them closed again.
            if (c.type == 0 && !c.expanded && !collapsed.contains(id))
                collapsed.addElement(id);
        }
        contacts = new Vector();
        rows = new Vector();
        complete = false;
        dirty = true;
    }

    /** Adds a row of packet 400; offline: nobody is online (the cache). */
    private void add(Settings row, boolean offline) {
        // A row without a type is a contact (1); without an id, id 0.
        int type = number(row, 3, 1);
        int id = number(row, 1, 0);
        String name = row.getString((short) 57);
        ContactInfo c = new ContactInfo(name, type, id, 99);
        String text = row.getString((short) 4);
        if (type == 0) {
            c.title = text != null ? text : "";
            c.expanded = !collapsed.contains(new Integer(id));
        }else
            c.displayName = text;
        c.groupId = number(row, 2, -1);
        c.phone = row.getString((short) 5);
        c.status = row.getString((short) 6);
        if (name != null)
            c.setField(57, name);
        // Rows from the cache get 99 for every presence.
        c.nameType = offline ? 99 : number(row, 58, 99);
        c.roshanPresence = c.nameType;
        // Takes the names at keys 59, 75, 77, 79 and 81, each with its presence at the next key;
        // 61 to 73 are skipped.
        for (int key = 59;key <= 81;key += 2) {
            if (key > 59 && key < 75)
                continue;
            String value = row.getString((short) key);
            if (value == null)
                continue;
            c.setField(key, value);
            c.setPresence(key, offline ? 99 : number(row, key + 1, 99));
            // A contact with no Roshan name is shown by its first name on another network.
            if (c.displayName == null && type != 0 && name == null)
                c.displayName = value;
        }
        // Then by its Roshan name, then by its phone number.
        if (c.displayName == null && type != 0)
            c.displayName = name != null ? name : c.phone;
        contacts.addElement(c);
        rows.addElement(row);
        dirty = true;
    }

    private static int number(Settings row, int key, int fallback) {
        try {
            Integer value = row.getInt((short) key);
            // A missing key, or one that is not a number, gives the fallback.
            return value != null ? value.intValue() : fallback;
        }catch(RuntimeException e) {
            return fallback;
        }
    }

    private static void deleteCache() {
        try {
            MidletHost.deleteRecordStore(CACHE_DONE, -91, 1);
        }catch(Exception e) {
        }
        try {
            MidletHost.deleteRecordStore(CACHE, -91, 1);
        }catch(Exception e) {
        }
    }

    /** Writes the cache: "43" is deleted first and written last. */
    private static void save(Vector done) {
        // "43" is gone while "44" is written, so a write that stops midway leaves no mark and
        // reload() never reads a part of a list.
        deleteCache();
        RecordStore rs = null;
        try {
            rs = MidletHost.openRecordStore(CACHE, true, -91, 1);
            for (int i = 0;i < done.size();i++) {
                byte[] data = ((Settings) done.elementAt(i)).toBytes();
                rs.addRecord(data, 0, data.length);
            }
            MainCanvas.closeStore(rs);
            rs = MidletHost.openRecordStore(CACHE_DONE, true, -91, 1);
            byte[] mark = new byte[] {1};
            rs.addRecord(mark, 0, 1);
        }catch(Exception e) {
            MainCanvas.closeStore(rs);
            rs = null;
            try {
                // After a failure, the mark is removed again, so the rows written stay unread.
                MidletHost.deleteRecordStore(CACHE_DONE, -91, 1);
            }catch(Exception e2) {
            }
        }
        MainCanvas.closeStore(rs);
    }

    private void repaint() {
        if (canvas != null)
            canvas.requestRepaint(2);
    }

    private void select(int i) {
        index = i;
        // i must be a shown row.
        ContactInfo c = (ContactInfo) visible.elementAt(i);
        selType = c.type;
        selId = c.id;
    }

    /**
     * Lists the rows shown: the own row (and any other row outside the
     * groups), each group followed by its contacts when it is open, then
     * the contacts of no group. The selection follows its row; when the
     * row is hidden, the row shown before it.
     */
    private void build() {
        // Rebuilds only when the rows changed or the filter was switched.
        if (!dirty && builtFilter == filterOn)
            return;
        Vector shown = new Vector();
        int found = -1;
        for (int i = 0;i < contacts.size();i++) {
            ContactInfo c = (ContactInfo) contacts.elementAt(i);
            // Rows that are neither groups nor contacts, such as the own row (type 8), come first.
            if (c.type != 0 && c.type != 1)
                found = visit(shown, c, true, found);
        }
        for (int i = 0;i < contacts.size();i++) {
            ContactInfo g = (ContactInfo) contacts.elementAt(i);
            if (g.type != 0)
                continue;
            found = visit(shown, g, true, found);
            for (int j = 0;j < contacts.size();j++) {
                ContactInfo c = (ContactInfo) contacts.elementAt(j);
                // A contact is listed under the first group with its group id only, so two groups
                // with one id never show it twice.
                if (c.type == 1 && c.groupId == g.id && firstGroup(c.groupId) == g)
                    found = visit(shown, c, g.expanded && !hidden(c), found);
            }
        }
        for (int i = 0;i < contacts.size();i++) {
            ContactInfo c = (ContactInfo) contacts.elementAt(i);
            // Contacts whose group id matches no group, such as -1, come last.
            if (c.type == 1 && firstGroup(c.groupId) == null)
                found = visit(shown, c, !hidden(c), found);
        }
        visible = shown;
        // When the selected row is gone, the old index is kept and clamped into the list.
        if (found >= 0)
            index = found;
        if (index >= visible.size())
            index = visible.size() - 1;
        if (index < 0)
            index = 0;
        dirty = false;
        builtFilter = filterOn;
    }

    private int visit(Vector shown, ContactInfo c, boolean show, int found) {
        if (show)
            shown.addElement(c);
        // For a hidden row this is the last row shown before it, or 0 when none is shown yet.
        if (found < 0 && c.type == selType && c.id == selId)
            return Math.max(0, shown.size() - 1);
        return found;
    }

    private ContactInfo firstGroup(int id) {
        for (int i = 0;i < contacts.size();i++) {
            ContactInfo g = (ContactInfo) contacts.elementAt(i);
            if (g.type == 0 && g.id == id)
                return g;
        }
        return null;
    }

    private boolean hidden(ContactInfo c) {
        return filterOn && c.presence() == 99;
    }

    private void drawRow(Graphics g, ContactInfo c, int y, int width, int height, boolean selected) {
        int color = 0;
        int grey = 0x909090;
        if (selected) {
            g.setColor(0x3060c0);
            g.fillRect(0, y, width, height);
            color = 0xffffff;
            grey = 0xd0d8f0;
        }
        Font plain = plainFont();
        Font bold = boldFont();
        if (c.type == 0) {
            int online = 0;
            int total = 0;
            for (int i = 0;i < contacts.size();i++) {
                ContactInfo m = (ContactInfo) contacts.elementAt(i);
                // The count covers every contact of the group, shown or hidden.
                if (m.type == 1 && m.groupId == c.id) {
                    total++;
                    if (m.presence() != 99)
                        online++;
                }
            }
            String sign = c.expanded ? "- " : "+ ";
            String count = " (" + online + "/" + total + ")";
            int room = width - 4 - bold.stringWidth(sign) - bold.stringWidth(count);
            g.setFont(bold);
            g.setColor(color);
            g.drawString(sign + fit(bold, c.title, room) + count, 2, y + (height - bold.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
            return;
        }
        int x = 2;
        Font font = plain;
        String note = null;
        if (c.type == 1) {
            x = 12;
            note = c.status;
        }else if (c.type == 8) {
            font = bold;
            note = Strings.isEmpty(c.status) ? text(162, "What are you doing?") : c.status;
        }
        if (c.type == 1 || c.type == 8) {
            // The dot is at least 5 px and odd; a 14 px font gives 7.
            int dot = Math.max(5, (plain.getHeight() / 2) | 1);
            g.setColor(presenceColor(c.presence()));
            g.fillArc(x, y + (height - dot) / 2, dot, dot, 0, 360);
            x += dot + 4;
        }
        String label = c.displayName != null ? c.displayName : (c.name != null ? c.name : c.title);
        label = fit(font, label, width - x - 2);
        g.setFont(font);
        g.setColor(color);
        g.drawString(label, x, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        x += font.stringWidth(label) + plain.stringWidth(" ");
        if (Strings.isEmpty(note))
            return;
        int room = width - x - 2;
        // The status is left out when not even "..." and one wide character fit.
        if (room < plain.stringWidth("...") + plain.charWidth('W'))
            return;
        g.setFont(plain);
        g.setColor(grey);
        g.drawString(fit(plain, note, room), x, y + (height - plain.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    private static int presenceColor(int presence) {
        switch (presence) {
            case 1:
                return 0x00a000;
            case 3:
                return 0xff9900;
            case 4:
                return 0xd00000;
            default:
                return 0x909090;
        }
    }

    /** Cuts the text to the width, ending it with "..." when it is cut. */
    private static String fit(Font font, String text, int width) {
        if (text == null)
            return "";
        if (font.stringWidth(text) <= width)
            return text;
        int end = text.length();
        while (end > 0 && font.stringWidth(text.substring(0, end)) + font.stringWidth("...") > width)
            end--;
        // When not one character fits, "..." alone, or nothing when even that is too wide.
        if (end == 0)
            return font.stringWidth("...") <= width ? "..." : "";
        return text.substring(0, end) + "...";
    }

    private static String text(int id, String fallback) {
        String text = null;
        try {
            text = Strings.get(id);
        }catch(RuntimeException e) {
        }
        return text != null ? text : fallback;
    }

    private static Font plainFont() {
        return MainCanvas.smallFont != null ? MainCanvas.smallFont : Font.getDefaultFont();
    }

    private static Font boldFont() {
        return MainCanvas.boldFont != null ? MainCanvas.boldFont : Font.getDefaultFont();
    }

    private static int rowHeight() {
        return Math.max(plainFont().getHeight(), boldFont().getHeight()) + 4;
    }

    /** The number of rows a screen shows. */
    private static int shownRows() {
        // At least one row, even when the screen is shorter than a row.
        return Math.max(1, (MainCanvas.canvasHeight - MainCanvas.footerHeight) / rowHeight());
    }
}
