package com.quavovia.Roshan;

import bcgz.core.Menu;
import bcgz.core.Settings;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The texts of the current language pack (MainCanvas.accountSettings, from
 * record store "45" or the bundled "en-US" resource), and the drawing
 * helpers the screens share.
 */
public class Strings {

    /** The connection, set when it is made. */
    public Config config;

    public Strings() {
    }

    /** Hands a packet to the connection. */
    public void send(Settings packet) {
        config.send(packet);
    }

    /**
     * Returns the text with the given id in the current language pack.
     */
    public static String get(int id) {
        return MainCanvas.accountSettings.getString((short) id);
    }

    public static Image image(int id) {
        return null;
    }

    public static Menu lookupItem(String key) {
        return null;
    }

    public static boolean storeItem(int kind, String key, String aliases, Object id, byte[] data) {
        return true;
    }

    public static void flush() {
    }

    public static void reload() {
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
        g.drawRect(x, y, width - 1, height - 1);
    }

    public static void fillBackground(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
    }
}
