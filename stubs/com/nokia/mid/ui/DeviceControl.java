// Stand-in for the Nokia UI API's DeviceControl: the phone's vibration motor is a device, so this
// only prints what it would have done.
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Unlike Nokia's, never rejects an out-of-range strength or duration.
     */
    public static void startVibra(int strength, long mSeconds) {
        System.out.println("startVibra " + strength + " " + mSeconds);
    }
}
