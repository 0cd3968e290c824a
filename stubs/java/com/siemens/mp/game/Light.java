/*
 * Stand-in for Siemens' light API. It only remembers whether the light
 * is on.
 */
package com.siemens.mp.game;

public class Light {

    public static boolean on;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
