/*
 * Chooses unit label resources and converts distances and speeds to imperial units, but only when
 * AppConfig reports both a unit override and imperial units. In every other case the metric label
 * or the unchanged value is returned.
 */
package com.bririrex.app.ui.util;

import com.cam.pelnoren_app.R;

import app.core.AppConfig;

public class UnitConverter {

	public enum UnitType {
		METRIC_METER(R.string.length_unit_metric_meter),
		METRIC_KM(R.string.length_unit_metric_km),
		METRIC_KM_H(R.string.length_unit_metric_km_h),
		ENGLISH_FOOT(R.string.length_unit_english_foot),
		ENGLISH_MILE(R.string.length_unit_english_mile),
		ENGLISH_MILE_H(R.string.length_unit_english_mile_h);

		public int labelResId;

		UnitType(int resId) {
			labelResId = resId;
		}
	}

	/**
	 * Trace: with override on and imperial on, distanceUnit returns the mile label; with the
	 * override off, it returns the km label even if imperial is set.
	 */
	public static int selectByUnitSystem(int metric, int imperial) {
		return (AppConfig.isUnitOverride() && AppConfig.isImperial()) ? imperial : metric;
	}

	public static int distanceUnit() {
		return selectByUnitSystem(UnitType.METRIC_KM.labelResId,
				UnitType.ENGLISH_MILE.labelResId);
	}

	public static int lengthUnit() {
		return selectByUnitSystem(UnitType.METRIC_METER.labelResId,
				UnitType.ENGLISH_FOOT.labelResId);
	}

	public static int speedUnit() {
		return selectByUnitSystem(UnitType.METRIC_KM_H.labelResId,
				UnitType.ENGLISH_MILE_H.labelResId);
	}

	private static double toMiles(double km) {
		return km * 0.6213712;
	}

	private static double toFeet(double meters) {
		// Example: 100 m gives 328.08399 ft.
		return meters * 3.2808399;
	}

	public static double convertDistance(double km) {
		// Example: 10 km gives 6.213712 miles when imperial is active.
		return AppConfig.isUnitOverride() && AppConfig.isImperial() ? toMiles(km) : km;
	}

	public static double convertSpeed(double kmh) {
		// Speed uses the same factor, because km/h to mph scales exactly as km to miles.
		return AppConfig.isUnitOverride() && AppConfig.isImperial() ? toMiles(kmh) : kmh;
	}
}
