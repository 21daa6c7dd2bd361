/*
 * Holds one mutable static int shared across the package, initialised to -1.
 */
package com.welvatia;

public class AdConstants {
    public static int cpuCount = -1;
}
