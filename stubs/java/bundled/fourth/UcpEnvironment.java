/*
 * Stand-in for UcpEnvironment of another MIDlet bundled in the suite, whose source is
 * not part of this tree. It holds the static state the launcher resets.
 */
package bundled.fourth;

public class UcpEnvironment {

    public static Object instance;

    public static void cleanup() {
        instance = null;
    }
}
