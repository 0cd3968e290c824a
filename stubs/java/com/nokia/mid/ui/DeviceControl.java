/*
 * Stand-in for Nokia's device light API. It only remembers the last
 * level set, as the device's lights would show it.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static int lights = -1;

    /**
     * Stores any level and ignores num, unlike Nokia, which rejects levels outside 0 to 100.
     */
    public static void setLights(int num, int level) {
        lights = level;
    }
}
