package bcgz.core;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Strings;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The client's forms and popups.
 * A popup (modes 3 busy, 4 the loading screen, 5 a progress dialog) shows
 * a title and a moving bar from {@link #start} to {@link #stop}.
 * A form fills the screen with rows: a text (type 2), a field (type 0),
 * a password field (type 1), a field whose value can also be picked
 * (type 3), a button (type 5), a link (type 10, acts as a button), a value
 * chosen from a list (type 12); {@link #previous} and {@link #next} move
 * the selection among the rows that are not texts.
 */
public class ContactTree {

    public static final int TYPE_FIELD = 0;
    public static final int TYPE_PASSWORD = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_PICKER = 3;
    public static final int TYPE_BUTTON = 5;
    public static final int TYPE_LINK = 10;
    public static final int TYPE_CHOICE = 12;

    public int height;
    public int mode;
    public int screenId;

    private MainCanvas canvas;
    private String title;
    private String text;
    private Timer timer;
    private int frame;

    private Vector types = new Vector();
    private Vector labels = new Vector();
    private Vector values = new Vector();
    private Vector hints = new Vector();
    private Vector choices = new Vector();
    private int selected;
    /** The first row drawn: forms taller than the screen scroll. */
    private int first;

    public ContactTree(MainCanvas canvas, int mode, String title) {
        this.canvas = canvas;
        this.mode = mode;
        this.title = title;
        // The popup is two text lines high plus 12 px of padding, e.g. 2 * 14 + 12 = 40 for a 14
        // px line. draw places the title 4 px below the top and the bar near the bottom, both from
        // this height.
        height = 2 * MainCanvas.lineHeight + 12;
    }

    public ContactTree(String title, int screenId, String text, Vector names) {
        this.title = title;
        this.screenId = screenId;
        if (text != null)
            addRow(TYPE_TEXT, null, text);
        switch (screenId) {
            case 1:
                Vector networks = new Vector();
                // With no account on any network, all five networks are offered, so the network
                // list is never empty and its choice row is never left out.
                boolean none = !MainCanvas.hasMsnAccount && !MainCanvas.hasYahooAccount && !MainCanvas.hasAimAccount
                        && !MainCanvas.hasIcqAccount && !MainCanvas.hasGtalkAccount;
                if (none || MainCanvas.hasMsnAccount)
                    networks.addElement(Strings.get(206));
                if (none || MainCanvas.hasYahooAccount)
                    networks.addElement(Strings.get(344));
                if (none || MainCanvas.hasAimAccount)
                    networks.addElement(Strings.get(141));
                if (none || MainCanvas.hasIcqAccount)
                    networks.addElement(Strings.get(18));
                if (none || MainCanvas.hasGtalkAccount)
                    networks.addElement(Strings.get(363));
                addChoiceRow(Strings.get(188), networks);
                addRow(TYPE_FIELD, Strings.get(197), "");
                // addChoiceRow leaves this row out when names is null or empty, so the rows after
                // it move up by one; read rows by type, not by a fixed index.
                addChoiceRow(Strings.get(205), names);
                addRow(TYPE_BUTTON, Strings.get(88), null);
                break;
            case 15:
                addRow(TYPE_FIELD, Strings.get(2), "");
                addRow(TYPE_PASSWORD, Strings.get(3), "");
                addRow(TYPE_BUTTON, Strings.get(4), null);
                break;
            case 17:
                addRow(TYPE_PICKER, Strings.get(200), "");
                addRow(TYPE_FIELD, Strings.get(201), "");
                addRow(TYPE_BUTTON, Strings.get(88), null);
                addRow(TYPE_BUTTON, Strings.get(41), null);
                break;
            case 23:
                addRow(TYPE_TEXT, null, Strings.get(7));
                addRow(TYPE_FIELD, Strings.get(201), "");
                addRow(TYPE_BUTTON, Strings.get(88), null);
                break;
            case 41:
                addRow(TYPE_TEXT, null, Strings.get(7));
                addRow(TYPE_BUTTON, Strings.get(88), null);
                break;
            case 43:
                addRow(TYPE_BUTTON, Strings.get(10), null);
                break;
            case 49:
                addRow(TYPE_TEXT, null, Strings.get(6));
                addRow(TYPE_BUTTON, Strings.get(10), null);
                // Returns before the loop below; the button is the last row and so stays selected.
                selected = size() - 1;
                return;
            case 52:
                addRow(TYPE_FIELD, Strings.get(197), "");
                addChoiceRow(Strings.get(205), names);
                addRow(TYPE_BUTTON, Strings.get(88), null);
                break;
            case 57:
                // A non-null text shows twice here: as the text row added above and as the field's
                // starting value.
                addRow(TYPE_FIELD, Strings.get(118), text != null ? text : "");
                addChoiceRow(Strings.get(205), names);
                addRow(TYPE_BUTTON, Strings.get(88), null);
                break;
        }
        // Selects the first row that is not a text; when every row is a text, selected stays 0 on
        // a text row.
        for (int row = 0;row < size();row++) {
            if (getType(row) != TYPE_TEXT) {
                selected = row;
                break;
            }
        }
    }

    /**
     * The five vectors are parallel and always the same length; every row change must touch all of
     * them, as removeAt does.
     */
    private void addRow(int type, String label, String value) {
        types.addElement(new Integer(type));
        labels.addElement(label);
        values.addElement(value);
        hints.addElement(null);
        choices.addElement(null);
    }

    /** A choice row, its value the first choice; left out without choices. */
    private void addChoiceRow(String label, Vector names) {
        if (names == null || names.isEmpty())
            return;
        Vector list = new Vector();
        for (int i = 0;i < names.size();i++)
            list.addElement(names.elementAt(i).toString());
        addRow(TYPE_CHOICE, label, (String) list.elementAt(0));
        // addRow stored null as the row's choices; the list is set on the row just added, the last
        // one.
        choices.setElementAt(list, size() - 1);
    }

    // ---- popups

    public void start() {
        // The first tick comes 300 ms after start, then one every 300 ms; each moves the bar one
        // step and asks for a repaint.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                frame++;
                canvas.requestRepaint(16);
            }
        }, 300L, 300L);
    }

    public void stop() {
        // timer is null when start was never called.
        if (timer != null)
            timer.cancel();
    }

    public void setText(String text) {
        this.text = text;
    }

    public void draw(Graphics g, boolean full) {
        int width = MainCanvas.canvasWidth;
        // The loading screen (mode 4) is centred vertically; the other popups sit 2 px from the
        // top.
        int top = mode == 4 ? (MainCanvas.canvasHeight - height) / 2 : 2;
        if (mode == 4 && full) {
            Strings.fillBackground(g, 0, 0, width, MainCanvas.canvasHeight);
        }
        g.setColor(0xffffff);
        g.fillRect(4, top, width - 8, height);
        g.setColor(0x3060c0);
        // drawRect covers one pixel more than its size in each direction, so width - 9 and height
        // - 1 frame the filled area exactly.
        g.drawRect(4, top, width - 9, height - 1);
        g.setFont(MainCanvas.boldFont);
        // A text set with setText replaces the title.
        g.drawString(text != null ? text : title, width / 2, top + 4, Graphics.TOP | Graphics.HCENTER);
        int barWidth = width - 24;
        int barTop = top + height - MainCanvas.lineHeight / 2 - 8;
        g.drawRect(12, barTop, barWidth, 6);
        // The 16 px segment moves 8 px per frame and wraps within barWidth - 16, so it stays
        // inside the outline; e.g. width 176 gives barWidth 152 and a wrap every 17 frames. The
        // canvas must be wider than 40 px, or the modulus is zero or negative.
        g.fillRect(12 + (frame * 8) % (barWidth - 16), barTop, 16, 7);
    }

    // ---- forms

    public void drawForm(Graphics g) {
        int width = MainCanvas.canvasWidth;
        Strings.fillBackground(g, 0, 0, width, MainCanvas.canvasHeight);
        g.setColor(0x3060c0);
        g.fillRect(0, 0, width, MainCanvas.titleBarHeight);
        g.setColor(0xffffff);
        g.setFont(MainCanvas.boldFont);
        g.drawString(title, 3, 3, Graphics.TOP | Graphics.LEFT);
        int top = MainCanvas.titleBarHeight + 4;
        // scroll down until the selected row fits
        if (selected < first)
            first = selected;
        if (first < 0)
            first = 0;
        // Measures the rows from first to selected with a null Graphics and drops rows at the top
        // until they end on screen. The loop stops at the selected row itself, so a row taller
        // than the screen is still drawn from its top.
        while (first < selected) {
            int y = top;
            for (int row = first;row <= selected;row++)
                y = drawRow(null, row, y);
            if (y <= MainCanvas.canvasHeight)
                break;
            first++;
        }
        g.setFont(MainCanvas.smallFont);
        int y = top;
        // The last row drawn may run past the bottom of the screen.
        for (int row = first;row < size() && y < MainCanvas.canvasHeight;row++)
            y = drawRow(g, row, y);
    }

    /** Draws a row at y (only measures it when g is null); returns the y below it. */
    private int drawRow(Graphics g, int row, int y) {
        int width = MainCanvas.canvasWidth;
        Font font = MainCanvas.smallFont;
        int fontHeight = font.getHeight();
        String label = getLabel(row);
        String value = getValue(row);
        int type = getType(row);
        // The returned y must not depend on g: drawForm measures with g null and then draws, and
        // both passes must give the same heights.
        switch (type) {
            case TYPE_TEXT:
                Vector lines = Menu.wrap(value, font, width - 8);
                if (g != null) {
                    g.setColor(0);
                    for (int i = 0;i < lines.size();i++)
                        g.drawString((String) lines.elementAt(i), 4, y + i * fontHeight, Graphics.TOP | Graphics.LEFT);
                }
                // A text of n wrapped lines takes n font heights plus 4 px; a null or empty text
                // wraps to no lines and takes 4 px.
                return y + lines.size() * fontHeight + 4;
            case TYPE_BUTTON:
                if (g != null) {
                    g.setColor(row == selected ? 0x3060c0 : 0xd0d8f0);
                    g.fillRect(width / 4, y, width / 2, fontHeight + 4);
                    g.setColor(row == selected ? 0xffffff : 0);
                    g.drawString(label, width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
                }
                return y + fontHeight + 8;
            case TYPE_LINK:
                if (g != null) {
                    // A link shows its label, or its value when it has no label.
                    String shown = label != null ? label : value != null ? value : "";
                    int textWidth = font.stringWidth(shown);
                    if (row == selected) {
                        g.setColor(0xd0d8f0);
                        g.fillRect(2, y, textWidth + 4, fontHeight + 2);
                    }
                    g.setColor(0x3060c0);
                    g.drawString(shown, 4, y + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawLine(4, y + fontHeight, 4 + textWidth - 1, y + fontHeight);
                }
                return y + fontHeight + 6;
            default:
                // The hint is read even when only measuring, since it adds a line to the row's
                // height.
                String hint = (String) hints.elementAt(row);
                if (g != null) {
                    int labelHeight = label != null ? fontHeight : 0;
                    if (label != null) {
                        g.setColor(0);
                        g.drawString(label, 4, y, Graphics.TOP | Graphics.LEFT);
                    }
                    int boxTop = y + labelHeight;
                    g.setColor(row == selected ? 0x3060c0 : 0x909090);
                    g.drawRect(4, boxTop, width - 9, fontHeight + 3);
                    int textRight = width - 7;
                    if (type == TYPE_PICKER || type == TYPE_CHOICE) {
                        String mark = type == TYPE_PICKER ? ">" : "v";
                        // The picker and choice marks take their width plus 4 px from the space
                        // left for the value.
                        textRight -= font.stringWidth(mark) + 4;
                        g.drawString(mark, width - 8, boxTop + 2, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (value != null) {
                        String shown = value;
                        if (type == TYPE_PASSWORD) {
                            // A password shows one '*' per character, never its text.
                            shown = "";
                            for (int i = 0;i < value.length();i++)
                                shown += '*';
                        }
                        // The clip is saved, then narrowed to the box so a long value is cut at
                        // the box edge and before the mark, then restored for the rows below.
                        // clipRect only narrows the current clip.
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        g.clipRect(7, boxTop, textRight - 7, fontHeight + 3);
                        g.setColor(0);
                        g.drawString(shown, 7, boxTop + 2, Graphics.TOP | Graphics.LEFT);
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    if (hint != null) {
                        g.setColor(0x909090);
                        g.drawString(hint, 7, boxTop + fontHeight + 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Label line, box and an 8 px gap; e.g. a 12 px font gives 32 px, 20 without a
                // label and 44 with a hint.
                y += (label != null ? fontHeight : 0) + fontHeight + 8;
                if (hint != null)
                    y += fontHeight;
                return y;
        }
    }

    public int size() {
        return types.size();
    }

    public int getType(int row) {
        return ((Integer) types.elementAt(row)).intValue();
    }

    public String getLabel(int row) {
        return (String) labels.elementAt(row);
    }

    /** The value of a row: a field's text, a choice row's chosen text. */
    public String getValue(int row) {
        return (String) values.elementAt(row);
    }

    /** The choices (Strings) of a choice row (type 12); null for other rows. */
    public Vector getChoices(int row) {
        return (Vector) choices.elementAt(row);
    }

    public int getSelected() {
        return selected;
    }

    public void setValue(int row, String value) {
        values.setElementAt(value, row);
    }

    /** A grey line under a field; null for none. */
    public void setHint(int row, String hint) {
        hints.setElementAt(hint, row);
    }

    public void removeAt(int row) {
        types.removeElementAt(row);
        labels.removeElementAt(row);
        values.removeElementAt(row);
        hints.removeElementAt(row);
        choices.removeElementAt(row);
        // Keeps the scroll and the selection on the same rows when a row above them is removed.
        if (row < first)
            first--;
        if (row < selected)
            selected--;
        // Removing the last row leaves selected on the new last row, or -1 when the form is empty.
        if (selected >= size())
            selected = size() - 1;
        // When the selection lands on a text, it moves down to the next selectable row, else up;
        // if there is none, it stays on the text.
        if (selected >= 0 && getType(selected) == TYPE_TEXT) {
            next();
            if (getType(selected) == TYPE_TEXT)
                previous();
        }
    }

    /** Fills the user name and password fields of the login form. */
    public void setCredentials(String user, String password) {
        // The login form may start with a text row; the user field follows it and the password
        // field is the next row. The form must have these rows.
        int row = getType(0) == TYPE_TEXT ? 1 : 0;
        setValue(row, user != null ? user : "");
        setValue(row + 1, password != null ? password : "");
    }

    /** UP: the row above that can be selected; the form scrolls to show it. */
    public void previous() {
        for (int row = selected - 1;row >= 0;row--) {
            if (getType(row) != TYPE_TEXT) {
                selected = row;
                // Scrolls up only as far as needed.
                if (selected < first)
                    first = selected;
                return;
            }
        }
        // nothing above can be selected: show the top of the form
        first = 0;
    }

    /** DOWN: the row below that can be selected; the form scrolls to show it. */
    public void next() {
        // At the last selectable row nothing changes.
        for (int row = selected + 1;row < size();row++) {
            if (getType(row) != TYPE_TEXT) {
                // The scroll is not changed here: drawForm moves it down until this row fits.
                selected = row;
                return;
            }
        }
    }
}
