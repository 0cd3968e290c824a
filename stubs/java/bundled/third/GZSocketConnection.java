/*
 * Stand-in for GZSocketConnection of another MIDlet bundled in the suite, whose source is
 * not part of this tree. It holds the static state the launcher resets.
 */
package bundled.third;

public class GZSocketConnection {

    public static Object instance;

    public static void cleanup() {
        instance = null;
    }
}
