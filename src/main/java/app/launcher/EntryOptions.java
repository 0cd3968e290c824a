package app.launcher;

/**
 * The options of one entry, as shown on the options form.
 */
class EntryOptions {

    /** The hot key. */
    int keyCode = 42;

    /** How long the hot key is held before the entry is paused, in ms. */
    int delay = 800;

    /** vibe, LCD, BG */
    boolean[] flags = new boolean[3];

    /** perm, tmp, event */
    int mode;

    boolean enabled;
}
