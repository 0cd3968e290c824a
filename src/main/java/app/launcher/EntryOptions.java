package app.launcher;

import javax.microedition.lcdui.Canvas;

/**
 * The options of one entry, as shown on the options form.
 */
class EntryOptions {

    /** The hot key. */
    int keyCode = Canvas.KEY_STAR;

    /** How long the hot key is held before the entry is paused, in ms. */
    int delay = 800;

    /** vibe, LCD, BG */
    boolean[] flags = new boolean[3];

    /** perm, tmp, event */
    int mode;

    boolean enabled;
}
