/*
 * Stand-in for Ucp of another MIDlet bundled in the suite, whose source is
 * not part of this tree. It holds the static state the launcher resets.
 */
package bundled.fourth;

public class Ucp {

    public static Object instance;

    public static void cleanup() {
        instance = null;
    }
}
