/*
 * Stand-in for GZHTMLTrie of another MIDlet bundled in the suite, whose source is
 * not part of this tree. It holds the static state the launcher resets.
 */
package bundled.second.com.projectgoth.Roshan;

public class GZHTMLTrie {

    public static Object instance;

    public static void cleanup() {
        instance = null;
    }
}
