/*
 * Stand-in for Samsung's LCD light API. It only remembers the brightness
 * the light is on with, 0 when it is off.
 */
package com.samsung.util;

public class LCDLight {

    public static int brightness;

    public static void on(int level) {
        brightness = level;
    }

    public static void off() {
        brightness = 0;
    }
}
