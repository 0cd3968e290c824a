/*
 * Stand-in for UcpVariables of another MIDlet bundled in the suite, whose source is
 * not part of this tree. It holds the static state the launcher resets.
 */
package bundled.fourth.com.projectgoth.Roshan;

public class UcpVariables {

    public static Object instance;

    public static void cleanup() {
        instance = null;
    }
}
