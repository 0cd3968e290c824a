/*
 * Stand-in for MultiplexingProtocol of another MIDlet bundled in the suite, whose source is
 * not part of this tree. It holds the static state the launcher resets.
 */
package bundled.first.com.projectgoth.Roshan;

public class MultiplexingProtocol {

    public static Object instance;

    public static void cleanup() {
        instance = null;
    }
}
