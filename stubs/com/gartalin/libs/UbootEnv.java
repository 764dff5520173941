// Stand-in for the device's settings store (U-Boot environment), which no registry serves.
package com.gartalin.libs;

/**
 * Reads a device setting. Here a setting is the Java system property of the same name.
 */
public class UbootEnv {
    /** The setting's value, or "" when it is unset. */
    public static String getEnv(String name) {
        return System.getProperty(name, "");
    }
}
