package com.quavovia.Roshan;

import app.launcher.MidletHost;
import bcgz.core.Menu;
import bcgz.core.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The texts of the current language pack (MainCanvas.languagePack, from
 * record store "45" or the bundled "en-US" resource), and the drawing
 * helpers the screens share.
 */
public class Strings {

    /** The connection, set when it is made. */
    public Config config;

    /** The bundled images loaded so far, by id. */
    private static final Hashtable images = new Hashtable();

    public Strings() {
    }

    /** Hands a packet to the connection. */
    public void send(Settings packet) {
        // config is set by Config's constructor and is null before one is made.
        config.send(packet);
    }

    /**
     * Returns the text with the given id in the current language pack.
     */
    public static String get(int id) {
        // Ids are cast to short, so ids above 32767 wrap: 40000 becomes -25536.
        return MainCanvas.languagePack.getString((short) id);
    }

    /** The bundled image "/id.png", null when missing. */
    public static Image image(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        // A failed load is not cached, so each call tries again and returns null.
        if (image == null) {
            try {
                image = MidletHost.createImageFor("/" + id + ".png", -91, 1);
                images.put(key, image);
            }catch(Exception e) {
            }
        }
        return image;
    }

    /**
     * The emoticon stored under the key or one of its aliases (see
     * {@link #storeItem}), null when none.
     */
    public static Menu lookupItem(String key) {
        return lookupItem(key, true);
    }

    /**
     * A record with data matches its own key. A record without data whose aliases equal the key
     * names the key to look up instead. Only one alias hop is followed, so aliases cannot loop.
     */
    private static Menu lookupItem(String key, boolean followAlias) {
        RecordStore rs = null;
        String alias = null;
        try {
            rs = MidletHost.openRecordStore("emoticons", false, -91, 1);
            RecordEnumeration records = rs.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                int kind = in.readInt();
                String itemKey = in.readUTF();
                String aliases = in.readUTF();
                if (!in.readBoolean()) {
                    // The whole aliases string is compared, not split. When several records match,
                    // the last one read wins.
                    if (aliases.equals(key))
                        alias = itemKey;
                }else if (itemKey.equals(key)) {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    Image image = null;
                    Image[] frames = null;
                    // Kinds 0 to 2 are one image, 3 is frames, and 4 is the first part of
                    // readImageAndStream. Other kinds come back with data but no image.
                    if (kind >= 0 && kind <= 2)
                        image = Image.createImage(data, 0, data.length);
                    else if (kind == 3)
                        frames = MainCanvas.readImageArray(data);
                    else if (kind == 4)
                        image = (Image) MainCanvas.readImageAndStream(data)[0];
                    return new Menu(kind, key, null, aliases, image, frames, data);
                }
            }
        }catch(Exception e) {
        }finally {
            MainCanvas.closeStore(rs);
        }
        // A failure part way through, such as a missing store, still falls back to any alias found
        // so far.
        return followAlias && alias != null ? lookupItem(alias, false) : null;
    }

    /**
     * Keeps an emoticon in record store "emoticons": one record of kind, key,
     * aliases and, when data is not null, the data; with data null, records
     * that aliases is another name of key. False when the store is full or fails.
     */
    public static boolean storeItem(int kind, String key, String aliases, Object id, byte[] data) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(kind);
            out.writeUTF(key);
            // writeUTF cannot take null, so no aliases is written as "". A null key throws and
            // returns false.
            out.writeUTF(aliases == null ? "" : aliases);
            out.writeBoolean(data != null);
            if (data != null) {
                out.writeInt(data.length);
                out.write(data);
            }
            out.close();
            byte[] record = bytes.toByteArray();
            rs = MidletHost.openRecordStore("emoticons", true, -91, 1);
            // Always appends. Storing a key twice keeps both records, and lookup returns whichever
            // the unordered enumeration gives first.
            rs.addRecord(record, 0, record.length);
            return true;
        }catch(Exception e) {
            return false;
        }finally {
            MainCanvas.closeStore(rs);
        }
    }

    /** Rewrites the image cache's index, store "40", from MainCanvas.imageCache. */
    public static void flush() {
        // Shares the lock with clearImageCache so an index rewrite and a clear cannot interleave.
        synchronized (MainCanvas.imageCache) {
            RecordStore rs = null;
            // The index is deleted and rewritten whole. A failure midway leaves it partly written.
            deleteStore("40");
            try {
                rs = MidletHost.openRecordStore("40", true, -91, 1);
                for (Enumeration keys = MainCanvas.imageCache.keys();keys.hasMoreElements();) {
                    String key = keys.nextElement().toString();
                    String store = MainCanvas.imageCache.get(key).toString();
                    // Entries with an empty store name are not written.
                    if (store.length() == 0)
                        continue;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeUTF(key);
                    out.writeUTF(store);
                    out.close();
                    byte[] record = bytes.toByteArray();
                    rs.addRecord(record, 0, record.length);
                }
            }catch(Exception e) {
            }finally {
                MainCanvas.closeStore(rs);
            }
        }
    }

    /** Deletes the image cache: its stores "i...", its index "40" and MainCanvas.imageCache. */
    public static void clearImageCache() {
        synchronized (MainCanvas.imageCache) {
            try {
                String[] names = MidletHost.listRecordStores(-91, 1);
                for (int i = 0;names != null && i < names.length;i++) {
                    // Every store whose name starts with "i" is deleted. "40" does not, so it is
                    // deleted separately.
                    if (names[i].startsWith("i"))
                        deleteStore(names[i]);
                }
            }catch(RuntimeException e) {
            }
            deleteStore("40");
            MainCanvas.imageCache.clear();
        }
    }

    private static void deleteStore(String name) {
        try {
            MidletHost.deleteRecordStore(name, -91, 1);
        }catch(Exception e) {
        }
    }

    public static void reset() {
    }

    public static void showStatus(String text) {
    }

    public static String resolveUrl(String url) {
        return resolveUrl(url, MainCanvas.baseUrl);
    }

    /**
     * Makes a relative address absolute against the base address.
     */
    public static String resolveUrl(String url, String base) {
        // Addresses with a scheme, those with this prefix, or any address when there is no base
        // are returned unchanged.
        if (url.indexOf("://") >= 0 || url.startsWith("mig33:") || base == null)
            return url;
        int pathStart = base.indexOf('/', base.indexOf("://") + 3);
        if (pathStart < 0)
            return base + (url.startsWith("/") ? "" : "/") + url;
        if (url.startsWith("/"))
            return base.substring(0, pathStart) + url;
        return base.substring(0, base.lastIndexOf('/') + 1) + url;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean firstOptionEnabled() {
        return false;
    }

    public static boolean secondOptionEnabled() {
        return false;
    }

    public static void drawFrame(Graphics g, int x, int y, int style, int width, int height, boolean top, boolean bottom) {
        g.setColor(0x3060c0);
        // drawRect covers width + 1 pixels, so width - 1 makes the frame exactly width wide.
        g.drawRect(x, y, width - 1, height - 1);
    }

    public static void fillBackground(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
    }
}
