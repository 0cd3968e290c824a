/*
 * Stand-in for Motorola's backlight API. It only remembers whether the
 * backlight is on.
 */
package com.motorola.multimedia;

public class Lighting {

    public static boolean on;

    public static void backlightOn() {
        on = true;
    }

    public static void backlightOff() {
        on = false;
    }
}
