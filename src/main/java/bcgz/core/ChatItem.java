/*
 * Displays a small web page inside the canvas. load starts a Fetch thread that downloads the page
 * over HTTP, parses a tiny HTML subset into word, break and image pieces plus a list of link
 * targets, swaps them in under this object's lock, and then downloads each distinct image. layout
 * places the pieces lazily, only when they changed or the width did, and draw, scrolling and link
 * moves all call it first inside the same lock. Only the Fetch held in the fetch field may publish
 * results; a newer load or reset replaces it and stops the old one by closing its connection.
 */
package bcgz.core;

import com.quavovia.Roshan.Config;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A small browser page, shown in a tab of type 7.
 * A page is fetched over HTTP in its own thread and parsed from a tiny HTML
 * subset (title, text, br, p, a href, img src) into a flat list of pieces,
 * which {@link #draw} word-wraps below the tab bar. A link is focused with
 * {@link #moveDown} and {@link #moveUp}; {@link #linkFocused} (and {@link #saved})
 * is true while one is.
 */
public class ChatItem {

    /**
     * Piece kinds: a word of text, a break from a br, p or /p tag, and an image from an img tag.
     */
    private static final int WORD = 0;
    private static final int BREAK = 1;
    private static final int IMAGE = 2;

    /**
     * Side in pixels of the outline drawn for an image that has not arrived or could not be had;
     * layout reserves the same square for it.
     */
    private static final int BOX = 12;

    /**
     * Size overrides: when above zero they replace the width and height derived from the canvas.
     * pageWidth and layout read them on every call, so a change takes effect on the next draw.
     */
    public static int maxWidth;
    public static int maxHeight;

    /** True while a link is focused; {@link #saved} always reads the same. */
    public boolean linkFocused;
    /**
     * Written only by setFocus, together with linkFocused.
     */
    public boolean saved;
    /** The page history: the URLs loaded, newest last. */
    public Vector entries = new Vector();
    /** The page's title, null until a page with a title has come. */
    public String title;

    private MainCanvas canvas;
    private Config config;

    /**
     * The load in progress, or null when nothing is loading. A Fetch writes its results back only
     * while it is still this value, so a later load or reset makes an earlier thread drop its
     * output.
     */
    private Fetch fetch;
    private String pageUrl;
    /**
     * Status text drawn in place of the page while not null: the loading text set by load, or an
     * error text set by a failed fetch or by reset. A fetched page clears it.
     */
    private String message;
    /**
     * Pieces in document order, with positions filled in by layout. links holds the resolved href
     * of each a tag that has one, and a piece's link field indexes into it, or is -1 outside a
     * link.
     */
    private Vector pieces = new Vector();
    private Vector links = new Vector();
    /**
     * Index into links of the focused link, -1 when none is focused.
     */
    private int focus = -1;
    /**
     * Vertical offset in pixels of the view into the laid-out content; layout and scrollBy keep it
     * within 0 to contentHeight - viewHeight.
     */
    private int scroll;

    /**
     * Layout cache: dirty forces a new layout, layoutWidth is the width it was made for (-1 so the
     * first call always lays out), contentHeight is the height of all pieces and viewHeight the
     * room left under the title.
     */
    private boolean dirty = true;
    private int layoutWidth = -1;
    private int contentHeight;
    private int viewHeight;

    public ChatItem(MainCanvas canvas, Config config) {
        this.canvas = canvas;
        this.config = config;
    }

    /**
     * Fetches the page in a new thread; a "mig33:" URL goes to the canvas instead.
     * A load that is not a reload adds the URL to {@link #entries}.
     */
    public void load(String url, String post, boolean reload, boolean noMenu) {
        if (url == null)
            return;
        // Such a URL goes to the canvas and is neither added to the history nor fetched.
        if (url.startsWith("mig33:")) {
            canvas.dispatchCommand(url, this);
            return;
        }
        // A URL equal to the last entry is not pushed again, so loading one page twice leaves one
        // entry; a reload, as back does, leaves the history as it is.
        if (!reload && (entries.isEmpty() || !url.equals(entries.lastElement())))
            entries.addElement(url);
        Fetch old;
        // The Fetch is installed within the lock, so from then on the old thread finds it is no
        // longer current and discards what it gets.
        Fetch f = new Fetch(url, post);
        synchronized (this) {
            old = fetch;
            fetch = f;
            pageUrl = url;
            title = null;
            // Until the page arrives, draw shows this text instead of any content.
            message = Strings.get(238);
            pieces = new Vector();
            links = new Vector();
            scroll = 0;
            setFocus(-1);
            dirty = true;
        }
        // The old load is stopped outside the lock: stop closes its stream and connection, so the
        // old thread's blocked read fails and it then sees it is no longer current.
        if (old != null)
            old.stop();
        // The download runs off the caller's thread; run publishes the results and asks for
        // repaints itself.
        new Thread(f).start();
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /** Follows the focused link. */
    public void follow() {
        String href;
        // The href is read under the lock because a finishing Fetch can swap links in; the bounds
        // check also rejects a stale focus index.
        synchronized (this) {
            if (!linkFocused || focus < 0 || focus >= links.size())
                return;
            href = (String) links.elementAt(focus);
        }
        if (href.startsWith("mig33:")) {
            canvas.dispatchCommand(href, this);
        } else {
            // A followed link is loaded as a non-reload, so it is added to the history.
            load(href, null, false, true);
        }
    }

    /** Goes back to the previous page of {@link #entries}. */
    public void back() {
        // With one page or none there is nothing to go back to.
        if (entries.size() <= 1)
            return;
        // Drops the current page and reloads the one before with reload true, so load does not
        // push it again: a history of A, B, C becomes A, B and B is fetched.
        entries.removeElementAt(entries.size() - 1);
        load((String) entries.lastElement(), null, true, true);
    }

    /** Returns the URL of the page shown. */
    public String url() {
        return pageUrl;
    }

    public void draw(Graphics g) {
        synchronized (this) {
            // layout runs first so positions, viewHeight and scroll match the current width and
            // title.
            layout();
            Font font = MainCanvas.smallFont;
            int width = pageWidth();
            // The page column is centred; with no maxWidth it is the canvas width minus 8, which
            // leaves 4 pixels each side.
            int x0 = (MainCanvas.canvasWidth - width) / 2;
            int y0 = MainCanvas.footerHeight + 2;
            // Everything is drawn below footerHeight, on a freshly filled background.
            g.setClip(0, MainCanvas.footerHeight, MainCanvas.canvasWidth, MainCanvas.canvasHeight - MainCanvas.footerHeight);
            Strings.fillBackground(g, 0, MainCanvas.footerHeight, MainCanvas.canvasWidth, MainCanvas.canvasHeight - MainCanvas.footerHeight);
            if (title != null) {
                g.setFont(MainCanvas.boldFont);
                g.setColor(0);
                g.drawString(title, x0, y0, Graphics.TOP | Graphics.LEFT);
                // The title takes a bold line plus 2 pixels, the same amount layout takes off
                // viewHeight.
                y0 += MainCanvas.boldFont.getHeight() + 2;
            }
            // Clipping to the column cuts pieces partly scrolled out of the view at its edges.
            g.clipRect(x0, y0, width, viewHeight);
            g.setFont(font);
            if (message != null) {
                g.setColor(0);
                g.drawString(message, x0, y0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            Piece prev = null;
            for (int i = 0;i < pieces.size();i++) {
                Piece p = (Piece) pieces.elementAt(i);
                // Only pieces that overlap the visible band from scroll to scroll + viewHeight are
                // drawn; breaks have nothing to draw.
                if (p.kind != BREAK && p.y + p.h > scroll && p.y < scroll + viewHeight) {
                    int x = x0 + p.x;
                    int y = y0 + p.y - scroll;
                    // Every piece of the focused link counts as focused, so all words and images
                    // of a multi-word link are highlighted together.
                    boolean focused = linkFocused && p.link >= 0 && p.link == focus;
                    if (p.kind == IMAGE) {
                        if (p.image != null) {
                            g.drawImage(p.image, x, y, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.setColor(0x909090);
                            g.drawRect(x, y, BOX - 1, BOX - 1);
                        }
                        if (focused) {
                            g.setColor(0x3060c0);
                            g.drawRect(x - 1, y - 1, p.w + 1, p.h + 1);
                        }
                    } else if (p.link < 0) {
                        g.setColor(0);
                        g.drawString(p.text, x, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // the gap before a word joins it to the word before in the same link
                        int start = x;
                        if (prev != null && prev.kind == WORD && prev.link == p.link && prev.y == p.y && p.space)
                            start = x0 + prev.x + prev.w;
                        if (focused) {
                            g.setColor(0x3060c0);
                            g.fillRect(start, y, x + p.w - start, p.h);
                            g.setColor(0xffffff);
                        } else {
                            g.setColor(0x3060c0);
                            // The underline sits one pixel below the font's baseline.
                            int line = y + font.getBaselinePosition() + 1;
                            g.drawLine(start, line, x + p.w - 1, line);
                        }
                        g.drawString(p.text, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // prev follows list order even for pieces not drawn, so the joining test always
                // compares with the true neighbour.
                prev = p;
            }
        }
    }

    /** Stops a running fetch and unfocuses the links (the client went offline). */
    public void reset() {
        Fetch old;
        synchronized (this) {
            old = fetch;
            fetch = null;
            // The error text replaces only a status still shown by a running load; a page already
            // parsed stays visible while its images stop loading.
            if (old != null && message != null)
                message = Strings.get(120);
            setFocus(-1);
        }
        if (old != null)
            old.stop();
    }

    /** UP: focuses the previous link on screen, else scrolls up a line. */
    public void moveUp() {
        synchronized (this) {
            layout();
            if (linkFocused) {
                // Searches backwards from the link before the focused one for a link that has a
                // piece on screen.
                for (int i = focus - 1;i >= 0;i--) {
                    if (onScreen(i)) {
                        setFocus(i);
                        return;
                    }
                }
            }
            // With no earlier link on screen it scrolls one line up; at the top, where it cannot
            // move, the focus is dropped.
            if (!scrollBy(-MainCanvas.smallFont.getHeight()))
                setFocus(-1);
        }
    }

    /** DOWN: focuses the next link on screen, else scrolls down a line. */
    public void moveDown() {
        synchronized (this) {
            layout();
            // Starts after the focused link, or at the first link when none is focused.
            for (int i = linkFocused ? focus + 1 : 0;i < links.size();i++) {
                if (onScreen(i)) {
                    setFocus(i);
                    return;
                }
            }
            // With no later link on screen it scrolls one line down; unlike moveUp the focus is
            // kept when it cannot move.
            scrollBy(MainCanvas.smallFont.getHeight());
        }
    }

    public void pageUp() {
        page(-1);
    }

    public void pageDown() {
        page(1);
    }

    private void page(int direction) {
        boolean wasFocused;
        synchronized (this) {
            layout();
            wasFocused = linkFocused;
            // A step is the view height minus one line, so one line stays in view across the step,
            // but never less than a line; a view of 100 with a 14-pixel font gives 86.
            int step = viewHeight - MainCanvas.smallFont.getHeight();
            if (step < MainCanvas.smallFont.getHeight())
                step = MainCanvas.smallFont.getHeight();
            scrollBy(direction * step);
            // True only when a link was focused before the scroll and scrollBy dropped it for
            // leaving the view.
            wasFocused = wasFocused && !linkFocused;
        }
        // losing the focus changes the soft keys: repaint them too
        canvas.requestRepaint(wasFocused ? 0x82 : 0x80);
    }

    /**
     * The only place the focus fields change, which keeps focus, linkFocused and saved in step.
     */
    private void setFocus(int link) {
        focus = link;
        linkFocused = link >= 0;
        saved = linkFocused;
    }

    /** Scrolls by dy pixels within the page; false if it could not move. */
    private boolean scrollBy(int dy) {
        // max is negative when the content is shorter than the view, and the clamp to 0 then pins
        // scroll at 0. With contentHeight 300, viewHeight 100 and scroll 190, a step of 14 gives
        // 204, clamped to 200, and true; a second step gives 200 again and false.
        int max = contentHeight - viewHeight;
        int to = scroll + dy;
        if (to > max)
            to = max;
        if (to < 0)
            to = 0;
        if (to == scroll)
            return false;
        scroll = to;
        // A focused link that the scroll moved out of view loses the focus.
        if (linkFocused && !onScreen(focus))
            setFocus(-1);
        return true;
    }

    private boolean onScreen(int link) {
        for (int i = 0;i < pieces.size();i++) {
            Piece p = (Piece) pieces.elementAt(i);
            if (p.link == link && p.kind != BREAK) {
                // A piece taller than the view only has to overlap it, as it could never fit
                // inside; any other piece must lie fully inside the view.
                if (p.h > viewHeight) {
                    if (p.y < scroll + viewHeight && p.y + p.h > scroll)
                        return true;
                } else if (p.y >= scroll && p.y + p.h <= scroll + viewHeight) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int pageWidth() {
        return maxWidth > 0 ? maxWidth : MainCanvas.canvasWidth - 8;
    }

    /** Places the pieces for the current width (words wrap, an image takes a line). */
    private void layout() {
        // The heights are recomputed on every call because a title can arrive without the width
        // changing.
        int height = maxHeight > 0 ? maxHeight : MainCanvas.canvasHeight - MainCanvas.footerHeight - 4;
        viewHeight = height - (title != null ? MainCanvas.boldFont.getHeight() + 2 : 0);
        int width = pageWidth();
        // Positions are worked out again only when the pieces changed or the width differs from
        // the last layout.
        if (dirty || width != layoutWidth) {
            Font font = MainCanvas.smallFont;
            int fh = font.getHeight();
            int space = font.charWidth(' ');
            int x = 0;
            int y = 0;
            // open means the current line holds words, placed that anything has been placed,
            // afterImage that the last thing placed was an image, whose own advance already ends
            // its line.
            boolean open = false;
            boolean placed = false;
            boolean afterImage = false;
            for (int i = 0;i < pieces.size();i++) {
                Piece p = (Piece) pieces.elementAt(i);
                if (p.kind == BREAK) {
                    if (open) {
                        y += fh;
                    } else if (placed && !afterImage) {
                        y += fh;
                    }
                    x = 0;
                    open = false;
                    afterImage = false;
                    p.y = y;
                } else if (p.kind == IMAGE) {
                    // An image starts a new line after words, always at x 0, and moves y on by its
                    // height plus 2.
                    if (open)
                        y += fh;
                    p.x = 0;
                    p.y = y;
                    p.w = p.image != null ? p.image.getWidth() : BOX;
                    p.h = p.image != null ? p.image.getHeight() : BOX;
                    y += p.h + 2;
                    x = 0;
                    open = false;
                    afterImage = true;
                    placed = true;
                } else {
                    p.w = font.stringWidth(p.text);
                    p.h = fh;
                    // The gap is one space width only when words precede on the line and
                    // whitespace stood between them in the source.
                    int gap = open && p.space ? space : 0;
                    // Only a word after others wraps, so a word wider than the page stays whole on
                    // its own line. With width 100, x 90, space 3 and a word of 20, 113 exceeds
                    // 100 and the word starts the next line at x 0.
                    if (open && x + gap + p.w > width) {
                        y += fh;
                        x = 0;
                        gap = 0;
                    }
                    p.x = x + gap;
                    p.y = y;
                    x = p.x + p.w;
                    open = true;
                    afterImage = false;
                    placed = true;
                }
            }
            // An open line adds its height to the content.
            contentHeight = open ? y + fh : y;
            layoutWidth = width;
            dirty = false;
        }
        // The clamp runs on every call because the content or the view may have shrunk since
        // scroll was set.
        if (scroll > contentHeight - viewHeight)
            scroll = contentHeight - viewHeight;
        if (scroll < 0)
            scroll = 0;
    }

    // ---- parsing

    /** Parses the page into pieces and links; returns its title or null. */
    private static String parse(String html, String base, Vector pieces, Vector links) {
        // A single pass with a word buffer: whitespace and tags end the current word, space
        // records whitespace since the last word, and link is the index of the open a tag or -1.
        String pageTitle = null;
        StringBuffer word = new StringBuffer();
        boolean space = false;
        int link = -1;
        int n = html.length();
        int i = 0;
        while (i < n) {
            char c = html.charAt(i);
            if (c == '<') {
                // A tag ends the word but is no space itself, so "x<b>y" gives two pieces x and y
                // drawn with no gap between them.
                space = addWord(pieces, word, space, link);
                if (html.startsWith("<!--", i)) {
                    int end = html.indexOf("-->", i + 4);
                    // A comment with no end swallows the rest of the text.
                    i = end < 0 ? n : end + 3;
                    continue;
                }
                int end = html.indexOf('>', i);
                // A tag with no closing bracket runs to the end of the text.
                if (end < 0)
                    end = n;
                String tag = html.substring(i + 1, end);
                i = end + 1;
                String name = tagName(tag);
                if (name.equals("title")) {
                    // The title's text is taken raw up to its closing tag and never becomes
                    // pieces.
                    int close = html.toLowerCase().indexOf("</title", i);
                    if (close < 0)
                        close = n;
                    pageTitle = collapse(decode(html.substring(i, close)));
                    end = html.indexOf('>', close);
                    i = end < 0 ? n : end + 1;
                } else if (name.equals("br") || name.equals("p") || name.equals("/p")) {
                    // The break carries the open link index but is never drawn.
                    pieces.addElement(new Piece(BREAK, null, link, false));
                    space = false;
                } else if (name.equals("a")) {
                    String href = attribute(tag, "href");
                    // An a tag with no href ends any link still open.
                    link = -1;
                    if (href != null) {
                        // A relative href is resolved against the page's URL; a URL with that
                        // prefix is kept as written.
                        if (!href.startsWith("mig33:"))
                            href = Strings.resolveUrl(href, base);
                        // Each a tag gets its own entry, so the same href twice yields two links.
                        link = links.size();
                        links.addElement(href);
                    }
                } else if (name.equals("/a")) {
                    link = -1;
                } else if (name.equals("img")) {
                    String src = attribute(tag, "src");
                    // The image's src is kept as the piece's text; run later uses it as the key
                    // for fetchImage.
                    if (src != null && src.length() > 0)
                        pieces.addElement(new Piece(IMAGE, src, link, false));
                }
            } else if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                // The result is ignored because the flag is set to true right after.
                addWord(pieces, word, space, link);
                space = true;
                i++;
            } else {
                word.append(c);
                i++;
            }
        }
        addWord(pieces, word, space, link);
        // An empty title is treated as no title.
        if (pageTitle != null && pageTitle.length() == 0)
            pageTitle = null;
        return pageTitle;
    }

    /** Adds the word gathered, if any; returns the space flag for the next one. */
    private static boolean addWord(Vector pieces, StringBuffer word, boolean space, int link) {
        // With no word pending the flag passes through, so whitespace before a tag still puts a
        // space before the word after it.
        if (word.length() == 0)
            return space;
        pieces.addElement(new Piece(WORD, decode(word.toString()), link, space));
        word.setLength(0);
        return false;
    }

    /** Returns the tag's name in lower case, "/" first for a closing tag. */
    private static String tagName(String tag) {
        // A leading slash is kept and the name ends at whitespace or a slash: "br/" gives "br" and
        // "/A" gives "/a".
        int end = tag.startsWith("/") ? 1 : 0;
        while (end < tag.length() && " \t\r\n/".indexOf(tag.charAt(end)) < 0)
            end++;
        return tag.substring(0, end).toLowerCase();
    }

    /** Returns the value of the attribute in the tag, or null. */
    private static String attribute(String tag, String name) {
        String lower = tag.toLowerCase();
        int i = 0;
        // Searching a lower-cased copy matches the name in any case, while the value is cut from
        // the tag itself and keeps its case.
        while ((i = lower.indexOf(name, i)) >= 0) {
            int j = i + name.length();
            // The match must follow whitespace, so "data-href" does not count as href, and a match
            // at the start of the tag, its name, never counts.
            boolean start = i > 0 && " \t\r\n".indexOf(lower.charAt(i - 1)) >= 0;
            while (j < tag.length() && tag.charAt(j) == ' ')
                j++;
            if (start && j < tag.length() && tag.charAt(j) == '=') {
                j++;
                while (j < tag.length() && tag.charAt(j) == ' ')
                    j++;
                // An equals sign at the very end gives an empty value.
                if (j >= tag.length())
                    return "";
                char q = tag.charAt(j);
                int end;
                // A quoted value runs to the matching quote, or to the end if it is unclosed; an
                // unquoted one runs to the next whitespace.
                if (q == '"' || q == '\'') {
                    j++;
                    end = tag.indexOf(q, j);
                    if (end < 0)
                        end = tag.length();
                } else {
                    end = j;
                    while (end < tag.length() && " \t\r\n".indexOf(tag.charAt(end)) < 0)
                        end++;
                }
                return decode(tag.substring(j, end).trim());
            }
            i = j;
        }
        return null;
    }

    /** Decodes &amp; &lt; &gt; &quot; &nbsp; and numeric entities. */
    private static String decode(String text) {
        int amp = text.indexOf('&');
        if (amp < 0)
            return text;
        StringBuffer out = new StringBuffer(text.length());
        int i = 0;
        while (amp >= 0) {
            out.append(text.substring(i, amp));
            int semi = text.indexOf(';', amp);
            // An entity is the text between the ampersand and the next semicolon, but only when
            // that semicolon is at most 8 characters on; otherwise the entity is empty and matches
            // nothing.
            String entity = semi > amp && semi - amp <= 8 ? text.substring(amp + 1, semi) : "";
            char c = 0;
            if (entity.equals("amp")) {
                c = '&';
            } else if (entity.equals("lt")) {
                c = '<';
            } else if (entity.equals("gt")) {
                c = '>';
            } else if (entity.equals("quot")) {
                c = '"';
            } else if (entity.equals("nbsp")) {
                c = '\u00a0';
            } else if (entity.startsWith("#") && entity.length() > 1) {
                try {
                    if (entity.charAt(1) == 'x' || entity.charAt(1) == 'X') {
                        c = (char) Integer.parseInt(entity.substring(2), 16);
                    } else {
                        c = (char) Integer.parseInt(entity.substring(1));
                    }
                }catch(NumberFormatException e) {
                    c = 0;
                }
            }
            // A known entity is replaced and skipped up to its semicolon; anything else keeps the
            // ampersand and scanning resumes just after it, so "a & b" stays as it is and
            // "&lt;b&gt;" becomes "<b>". A numeric entity for code 0 is also kept as text.
            if (c != 0) {
                out.append(c);
                i = semi + 1;
            } else {
                out.append('&');
                i = amp + 1;
            }
            amp = text.indexOf('&', i);
        }
        out.append(text.substring(i));
        return out.toString();
    }

    /**
     * Whitespace runs become one space and leading and trailing whitespace go: "  My \n Page "
     * gives "My Page".
     */
    private static String collapse(String text) {
        StringBuffer out = new StringBuffer();
        boolean space = false;
        for (int i = 0;i < text.length();i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                space = out.length() > 0;
            } else {
                if (space)
                    out.append(' ');
                out.append(c);
                space = false;
            }
        }
        return out.toString();
    }

    // ---- fetching

    /** Returns the image of the key: from the cache, else over HTTP (then cached); null if none. */
    private Image fetchImage(Fetch f, String key) {
        try {
            Image image = MainCanvas.loadCachedImage(key, false);
            if (image != null)
                return image;
        }catch(Exception e) {
            // a key known to have no image: no placeholder to draw
            return null;
        }
        byte[] data;
        try {
            // MainCanvas.toHttpUrl turns the key into the address fetched.
            data = f.get(MainCanvas.toHttpUrl(key), null);
        }catch(HttpError e) {
            // An error status records the key in the cache with null data; other failures cache
            // nothing, so a later load tries again.
            canvas.cacheImage(key, null);
            return null;
        }catch(Exception e) {
            return null;
        }
        // The data of a load stopped meanwhile is neither cached nor decoded.
        if (f.isStopped())
            return null;
        // The bytes are cached before decoding, so data that fails to decode is cached too.
        canvas.cacheImage(key, data);
        try {
            return Image.createImage(data, 0, data.length);
        }catch(Exception e) {
            return null;
        }
    }

    /** An HTTP answer of status 400 or more. */
    private static class HttpError extends IOException {
        HttpError(int status) {
            // The status code becomes the message, which run shows after the error text.
            super(Integer.toString(status));
        }
    }

    private static class Piece {
        int kind;
        String text;
        int link;
        boolean space;
        Image image;
        int x;
        int y;
        int w;
        int h;

        Piece(int kind, String text, int link, boolean space) {
            this.kind = kind;
            this.text = text;
            this.link = link;
            this.space = space;
        }
    }

    /** One load of the page: the page, then its images. */
    private class Fetch implements Runnable {
        private String url;
        private String post;
        /**
         * stopped, connection and input are guarded by the Fetch's own lock, not the ChatItem's,
         * so stop never waits for page work.
         */
        private boolean stopped;
        private HttpConnection connection;
        private InputStream input;

        Fetch(String url, String post) {
            this.url = url;
            this.post = post;
        }

        public void run() {
            // The page is parsed into local vectors without any lock and only swapped in if this
            // load is still current.
            Vector newPieces = new Vector();
            Vector newLinks = new Vector();
            String newTitle;
            try {
                byte[] data = get(url, post);
                // The body is decoded as UTF-8 whatever the server declares.
                newTitle = parse(new String(data, "UTF-8"), url, newPieces, newLinks);
            }catch(Exception e) {
                synchronized (ChatItem.this) {
                    // A superseded load drops its error without a word.
                    if (fetch != this)
                        return;
                    fetch = null;
                    String text = e.getMessage();
                    // For example an HttpError for status 404 shows the error text, a colon and
                    // "404".
                    message = Strings.get(120) + ": " + (text != null ? text : e.toString());
                }
                canvas.requestRepaint(Integer.MAX_VALUE);
                return;
            }
            synchronized (ChatItem.this) {
                if (fetch != this)
                    return;
                pieces = newPieces;
                links = newLinks;
                title = newTitle;
                message = null;
                dirty = true;
            }
            canvas.requestRepaint(Integer.MAX_VALUE);
            // done maps each src to its image, or to "" when none could be had, so a src repeated
            // on the page is fetched once and each of its pieces gets the same image.
            Hashtable done = new Hashtable();
            for (int i = 0;i < newPieces.size() && !isStopped();i++) {
                Piece p = (Piece) newPieces.elementAt(i);
                if (p.kind != IMAGE)
                    continue;
                Object found = done.get(p.text);
                if (found == null) {
                    Image image = fetchImage(this, p.text);
                    found = image != null ? (Object) image : (Object) "";
                    done.put(p.text, found);
                }
                if (found instanceof Image) {
                    synchronized (ChatItem.this) {
                        if (fetch != this)
                            return;
                        p.image = (Image) found;
                        // A loaded image changes its piece's size, so the layout must be made
                        // again.
                        dirty = true;
                    }
                    canvas.requestRepaint(0x80);
                }
            }
            synchronized (ChatItem.this) {
                // Cleared only if still current, so a newer load's Fetch is not lost.
                if (fetch == this)
                    fetch = null;
            }
        }

        /** GETs the URL (POSTs the body when not null) and returns the answer. */
        byte[] get(String address, String body) throws IOException {
            // The connection opens outside the lock; a stop that came first is caught just after,
            // and the connection is closed at once.
            HttpConnection c = (HttpConnection) Connector.open(address);
            synchronized (this) {
                if (stopped) {
                    c.close();
                    throw new IOException("stopped");
                }
                connection = c;
            }
            InputStream in = null;
            try {
                if (body != null) {
                    byte[] bytes = body.getBytes("UTF-8");
                    c.setRequestMethod(HttpConnection.POST);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    c.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                    OutputStream out = c.openOutputStream();
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }
                }
                int status = c.getResponseCode();
                // A status of 400 or more throws HttpError, which fetchImage treats apart from
                // other failures.
                if (status >= 400)
                    throw new HttpError(status);
                in = c.openInputStream();
                // The stream is published so stop can close it and end the blocking read below;
                // stopped is checked again in case stop ran before it was published.
                synchronized (this) {
                    input = in;
                    if (stopped)
                        throw new IOException("stopped");
                }
                int length = (int) c.getLength();
                // getLength gives -1 when the length is unknown, and the buffer then starts at
                // 1024 bytes.
                ByteArrayOutputStream data = new ByteArrayOutputStream(length > 0 ? length : 1024);
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1)
                    data.write(buffer, 0, n);
                return data.toByteArray();
            } finally {
                // The fields are cleared under the lock before closing, so stop cannot take hold
                // of a stream or connection that is being closed here.
                synchronized (this) {
                    connection = null;
                    input = null;
                }
                close(in, c);
            }
        }

        synchronized boolean isStopped() {
            return stopped;
        }

        /** Stops the load: closes the connection in use. */
        void stop() {
            HttpConnection c;
            InputStream in;
            synchronized (this) {
                // The flag is set and the references taken under the lock, and the closing happens
                // outside it.
                stopped = true;
                c = connection;
                in = input;
            }
            close(in, c);
        }

        /** Closes the stream and the connection, those that are there. */
        private void close(InputStream in, HttpConnection c) {
            // Errors on close are ignored; either argument may be null.
            if (in != null) {
                try {
                    in.close();
                }catch(IOException e) {
                }
            }
            if (c != null) {
                try {
                    c.close();
                }catch(IOException e) {
                }
            }
        }
    }
}
