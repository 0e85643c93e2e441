package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's device control API, which is not served: it has no backlight to set and
 * only reports the call.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
        System.out.println("DeviceControl: lights " + num + " at " + level);
    }
}
