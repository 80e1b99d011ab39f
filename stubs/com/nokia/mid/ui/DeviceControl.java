package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI device API, which no registry serves: the emulated phone has no
 * lights or vibra to drive, so these calls do nothing. A Nokia phone brings the real class.
 */
public class DeviceControl {
    /**
     * Out-of-range arguments pass silently here, unlike the Nokia class, which throws
     * IllegalArgumentException.
     */
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}
