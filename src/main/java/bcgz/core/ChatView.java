package bcgz.core;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Strings;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The chat view tab: the list of the open chats (the chat tabs, types 3 to
 * 6), each with its unread count and its last line.
 */
public class ChatView {

    public int width;
    public int height;
    /** The selected row, -1 when there is no chat. */
    public int selected = -1;
    /** Emoticons are drawn as images in the chats ("Show Emoticons"). */
    public boolean showEmoticons = true;

    private MainCanvas canvas;
    private int firstRow;

    public ChatView(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void start() {
    }

    public void layout(boolean showEmoticons) {
        this.showEmoticons = showEmoticons;
    }

    /** The chat tabs, in tab order. */
    private Vector chats() {
        // The list is built again on each call, under the tabs' lock. selected is an index into
        // this list, so it may point to another chat after tabs change.
        Vector chats = new Vector();
        ConnectionWorker tabs = canvas.connectionWorker;
        if (tabs == null)
            return chats;
        synchronized (tabs.items) {
            for (int i = 0;i < tabs.items.size();i++) {
                Menu tab = (Menu) tabs.items.elementAt(i);
                if (tab.type >= 3 && tab.type <= 6)
                    chats.addElement(tab);
            }
        }
        return chats;
    }

    /** The index in the tabs of the selected chat, or -1. */
    public int selectedTab() {
        Vector chats = chats();
        fix(chats.size());
        // Maps the row back to its index among all tabs.
        return selected < 0 ? -1 : canvas.connectionWorker.items.indexOf(chats.elementAt(selected));
    }

    /**
     * Keeps selected in range: -1 with no chats, and row 0 when chats exist but none is selected.
     */
    private void fix(int count) {
        if (count == 0)
            selected = -1;
        else if (selected < 0)
            selected = 0;
        else if (selected >= count)
            selected = count - 1;
    }

    private static int rowHeight() {
        return MainCanvas.boldFont.getHeight() + MainCanvas.smallFont.getHeight() + 4;
    }

    private int rows() {
        int h = height > 0 ? height : MainCanvas.canvasHeight - MainCanvas.footerHeight - 4;
        // At least one row, even when the height is below one row.
        return Math.max(1, h / rowHeight());
    }

    /** Moves the selection to the row: true when it moved. */
    private boolean moveTo(int row) {
        int count = chats().size();
        fix(count);
        if (count == 0)
            return false;
        // Out-of-range rows are clamped, so toTop and toBottom only need a far-off value.
        row = Math.max(0, Math.min(count - 1, row));
        if (row == selected)
            return false;
        selected = row;
        return true;
    }

    public void draw(Graphics g) {
        int w = MainCanvas.canvasWidth;
        int top = MainCanvas.footerHeight;
        int h = MainCanvas.canvasHeight - top;
        Font font = MainCanvas.smallFont;
        Font bold = MainCanvas.boldFont;
        int rowHeight = rowHeight();
        g.setClip(0, top, w, h);
        Strings.fillBackground(g, 0, top, w, h);
        Vector chats = chats();
        fix(chats.size());
        int rows = rows();
        if (selected >= 0) {
            // Scrolls the list so the selected row is visible.
            if (selected < firstRow)
                firstRow = selected;
            if (selected >= firstRow + rows)
                firstRow = selected - rows + 1;
        }
        // A short list starts at 0. For example, 3 chats and 5 rows give min(firstRow, -2) and
        // then 0.
        firstRow = Math.max(0, Math.min(firstRow, chats.size() - rows));
        int y = top;
        for (int i = firstRow;i < chats.size() && y < top + h;i++) {
            Menu tab = (Menu) chats.elementAt(i);
            boolean highlighted = i == selected;
            if (highlighted) {
                g.setColor(0x3060c0);
                g.fillRect(0, y, w, rowHeight);
            }
            // The count's width is kept free, so a long name is cut before it.
            String count = tab.unread > 0 ? "(" + tab.unread + ")" : "";
            int countWidth = font.stringWidth(count);
            g.setFont(bold);
            g.setColor(highlighted ? 0xffffff : 0);
            g.drawString(ConnectionWorker.cut(ConnectionWorker.label(tab), bold, w - 12 - countWidth), 4, y + 1,
                         Graphics.TOP | Graphics.LEFT);
            g.setFont(font);
            if (count.length() > 0) {
                g.setColor(highlighted ? 0xffffff : 0xd00000);
                g.drawString(count, w - 4, y + 1, Graphics.TOP | Graphics.RIGHT);
            }
            String last = lastLine(tab);
            if (last != null) {
                g.setColor(highlighted ? 0xd0d8f0 : 0x909090);
                g.drawString(ConnectionWorker.cut(last, font, w - 12), 8, y + 2 + bold.getHeight(),
                             Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0xd0d8f0);
            g.drawLine(0, y + rowHeight - 1, w, y + rowHeight - 1);
            y += rowHeight;
        }
        // The clip is reset to the whole canvas for whatever draws after this.
        g.setClip(0, 0, w, MainCanvas.canvasHeight);
    }

    /** The chat's last line, "sender: text" (system lines without a sender), or null. */
    private static String lastLine(Menu tab) {
        synchronized (tab.items) {
            if (tab.items.isEmpty())
                return null;
            Menu line = (Menu) tab.items.lastElement();
            // Newlines become spaces so the line stays one row.
            String text = line.text == null ? "" : line.text.replace('\n', ' ');
            if (line.kind == 2 || line.state == 6 || line.contactName == null)
                return text;
            return line.contactName + ": " + text;
        }
    }

    /**
     * moveUp and moveDown only report a move. The caller repaints.
     */
    public boolean moveUp() {
        return moveTo(selected - 1);
    }

    public boolean moveDown() {
        return moveTo(selected + 1);
    }

    public void pageUp() {
        if (moveTo(selected - rows()))
            canvas.requestRepaint(2);
    }

    public void pageDown() {
        if (moveTo(selected + rows()))
            canvas.requestRepaint(2);
    }

    public void toTop() {
        if (moveTo(0))
            canvas.requestRepaint(2);
    }

    public void toBottom() {
        if (moveTo(Integer.MAX_VALUE - 1))
            canvas.requestRepaint(2);
    }
}
