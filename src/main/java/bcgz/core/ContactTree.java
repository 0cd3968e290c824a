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
 * a password field (type 1), a button (type 5); {@link #previous} and
 * {@link #next} move the selection among the fields and buttons.
 */
public class ContactTree {

    public static final int TYPE_FIELD = 0;
    public static final int TYPE_PASSWORD = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_BUTTON = 5;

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
    private Vector titles = new Vector();
    private Vector hints = new Vector();
    private int selected;

    public ContactTree(MainCanvas canvas, int mode, String title) {
        this.canvas = canvas;
        this.mode = mode;
        this.title = title;
        height = 2 * MainCanvas.lineHeight + 12;
    }

    public ContactTree(String title, int screenId, String text, Vector names) {
        this.title = title;
        this.screenId = screenId;
        if (text != null)
            addRow(TYPE_TEXT, null, text);
        switch (screenId) {
            case 15:
                addRow(TYPE_FIELD, Strings.get(2), "");
                addRow(TYPE_PASSWORD, Strings.get(3), "");
                addRow(TYPE_BUTTON, Strings.get(4), null);
                break;
            case 49:
                addRow(TYPE_TEXT, null, Strings.get(6));
                addRow(TYPE_BUTTON, Strings.get(10), null);
                selected = 1;
                break;
        }
    }

    private void addRow(int type, String label, String value) {
        types.addElement(new Integer(type));
        labels.addElement(label);
        titles.addElement(value);
        hints.addElement(null);
    }

    // ---- popups

    public void start() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                frame++;
                canvas.requestRepaint(16);
            }
        }, 300L, 300L);
    }

    public void stop() {
        if (timer != null)
            timer.cancel();
    }

    public void setText(String text) {
        this.text = text;
    }

    public void draw(Graphics g, boolean full) {
        int width = MainCanvas.canvasWidth;
        int top = mode == 4 ? (MainCanvas.canvasHeight - height) / 2 : 2;
        if (mode == 4 && full) {
            Strings.fillBackground(g, 0, 0, width, MainCanvas.canvasHeight);
        }
        g.setColor(0xffffff);
        g.fillRect(4, top, width - 8, height);
        g.setColor(0x3060c0);
        g.drawRect(4, top, width - 9, height - 1);
        g.setFont(MainCanvas.boldFont);
        g.drawString(text != null ? text : title, width / 2, top + 4, Graphics.TOP | Graphics.HCENTER);
        int barWidth = width - 24;
        int barTop = top + height - MainCanvas.lineHeight / 2 - 8;
        g.drawRect(12, barTop, barWidth, 6);
        g.fillRect(12 + (frame * 8) % (barWidth - 16), barTop, 16, 7);
    }

    // ---- forms

    public void drawForm(Graphics g) {
        int width = MainCanvas.canvasWidth;
        Font font = MainCanvas.smallFont;
        Strings.fillBackground(g, 0, 0, width, MainCanvas.canvasHeight);
        g.setColor(0x3060c0);
        g.fillRect(0, 0, width, MainCanvas.titleBarHeight);
        g.setColor(0xffffff);
        g.setFont(MainCanvas.boldFont);
        g.drawString(title, 3, 3, Graphics.TOP | Graphics.LEFT);
        int y = MainCanvas.titleBarHeight + 4;
        g.setFont(font);
        for (int row = 0;row < size() && y < MainCanvas.contentBottom;row++) {
            String label = getLabel(row);
            String value = (String) titles.elementAt(row);
            switch (getType(row)) {
                case TYPE_TEXT:
                    Vector lines = Menu.wrap(value, font, width - 8);
                    g.setColor(0);
                    for (int i = 0;i < lines.size();i++) {
                        g.drawString((String) lines.elementAt(i), 4, y, Graphics.TOP | Graphics.LEFT);
                        y += font.getHeight();
                    }
                    y += 4;
                    break;
                case TYPE_BUTTON:
                    g.setColor(row == selected ? 0x3060c0 : 0xd0d8f0);
                    g.fillRect(width / 4, y, width / 2, font.getHeight() + 4);
                    g.setColor(row == selected ? 0xffffff : 0);
                    g.drawString(label, width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
                    y += font.getHeight() + 8;
                    break;
                default:
                    g.setColor(0);
                    if (label != null) {
                        g.drawString(label, 4, y, Graphics.TOP | Graphics.LEFT);
                        y += font.getHeight();
                    }
                    g.setColor(row == selected ? 0x3060c0 : 0x909090);
                    g.drawRect(4, y, width - 9, font.getHeight() + 3);
                    g.setColor(0);
                    if (value != null) {
                        String shown = value;
                        if (getType(row) == TYPE_PASSWORD) {
                            shown = "";
                            for (int i = 0;i < value.length();i++)
                                shown += '*';
                        }
                        g.drawString(shown, 7, y + 2, Graphics.TOP | Graphics.LEFT);
                    }
                    y += font.getHeight() + 8;
                    break;
            }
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

    /** The value of a row: a field's text. */
    public String getTitle(int row) {
        return (String) titles.elementAt(row);
    }

    public int getSelected() {
        return selected;
    }

    public void setTitle(int row, String value) {
        titles.setElementAt(value, row);
    }

    public void setHint(int row, String hint) {
        hints.setElementAt(hint, row);
    }

    public void removeAt(int row) {
        types.removeElementAt(row);
        labels.removeElementAt(row);
        titles.removeElementAt(row);
        hints.removeElementAt(row);
        if (selected >= size())
            selected = size() - 1;
    }

    /** Fills the user name and password fields of the login form. */
    public void setCredentials(String user, String password) {
        setTitle(0, user != null ? user : "");
        setTitle(1, password != null ? password : "");
    }

    /** UP: the row above that can be selected. */
    public void previous() {
        for (int row = selected - 1;row >= 0;row--) {
            if (getType(row) != TYPE_TEXT) {
                selected = row;
                break;
            }
        }
    }

    /** DOWN: the row below that can be selected. */
    public void next() {
        for (int row = selected + 1;row < size();row++) {
            if (getType(row) != TYPE_TEXT) {
                selected = row;
                break;
            }
        }
    }
}
