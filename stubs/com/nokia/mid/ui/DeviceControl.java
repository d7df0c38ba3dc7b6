// Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl: the host has no backlight to set, so
// setLights does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
