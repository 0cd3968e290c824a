/*
 * Stand-in for the mmpp backlight API. It only remembers the brightness
 * the backlight is on with, 0 when it is off.
 */
package mmpp.media;

public class BackLight {

    public static int brightness;

    public static void on(int level) {
        brightness = level;
    }

    public static void off() {
        brightness = 0;
    }
}
