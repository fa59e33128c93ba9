package com.bririrex.app.sdk.utils;

import com.bririrex.app.ui.util.UnitConverter;

import app.core.AppConfig;

/**
 * Lengths and speeds in the unit system the user chose: km (or km/h) become miles (mph), metres
 * become feet.
 */
public class LengthUtils {

    public static double getKmOrMile(double km) {
        return UnitConverter.convertDistance(km);
    }

    public static double getMeterOrFoot(double meters) {
        return AppConfig.isUnitOverride() && AppConfig.isImperial() ? meters * 3.2808399 : meters;
    }
}
