/*
 * Stand-in for GZUCPCodec of another MIDlet bundled in the suite, whose source is
 * not part of this tree. It holds the static state the launcher resets.
 */
package bundled.third.com.projectgoth.Roshan;

public class GZUCPCodec {

    public static Object instance;

    public static void cleanup() {
        instance = null;
    }
}
