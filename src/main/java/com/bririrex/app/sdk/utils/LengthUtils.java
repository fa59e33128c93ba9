package com.bririrex.app.sdk.utils;

import app.core.AppConfig;

/**
 * Lengths and speeds in the unit system the user chose: km (or km/h) become miles (mph), metres
 * become feet.
 */
public class LengthUtils {

    private static boolean imperial() {
        return AppConfig.isUnitOverride() && AppConfig.isImperial();
    }

    public static double getKmOrMile(double km) {
        return imperial() ? km * 0.6213712 : km;
    }

    public static double getMeterOrFoot(double meters) {
        return imperial() ? meters * 3.2808399 : meters;
    }
}
