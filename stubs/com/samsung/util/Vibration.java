// Stand-in for the Samsung handset's vibration API (com.samsung.util.Vibration), which no registry serves.
// It prints one line where the handset would vibrate.
package com.samsung.util;

public class Vibration
{
    public static boolean isSupportedbyDevice()
    {
        return true;
    }

    public static void start(int duration, int strength)
    {
        // Only prints a line here; the handset's class makes the phone vibrate.
        System.out.println("Vibration start " + duration + " ms, strength " + strength);
    }
}
