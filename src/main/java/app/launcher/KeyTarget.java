package app.launcher;

/**
 * Receives the keys that {@link MidletHost} passes on to an entry's canvas.
 */
public interface KeyTarget {

    void pressKey(int keyCode);

    void repeatKey(int keyCode);

    void releaseKey(int keyCode);
}
