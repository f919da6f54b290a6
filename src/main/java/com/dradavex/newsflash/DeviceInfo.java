/*
 * Collects identifiers plus build, locale and package facts as static lookups that keep no state.
 * Lookups that need a Context use the application context of NewsFlash's current activity, so
 * NewsFlash must hold an activity first. Ad ID and package lookups fall back to empty or zero
 * values instead of throwing.
 */
package com.dradavex.newsflash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Device and app facts sent with every placement request, read through NewsFlash's activity.
 */
public class DeviceInfo {

	public static String getAndroidId() {
		return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @return Google Play services' advertising ID where the app has that library, else empty
	 */
	public static String getAndroidAdId() {
		try {
			// Loaded by reflection, so the app builds and runs without Play services; a missing
			// class or any failure in the call ends in the catch.
			Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context());
			// A null ID becomes the text "null" through String.valueOf.
			return String.valueOf(info.getClass().getMethod("getId").invoke(info));
		} catch (Throwable e) {
			return "";
		}
	}

	public static String getGameVersion() {
		PackageInfo info = packageInfo();
		return info == null ? "" : info.versionName;
	}

	@SuppressWarnings("deprecation")
	public static int getVersionCode() {
		PackageInfo info = packageInfo();
		// Zero when the package info cannot be read.
		return info == null ? 0 : info.versionCode;
	}

	public static String getOsVersion() { return Build.VERSION.RELEASE; }

	public static String getDevice() { return Build.DEVICE; }

	public static String getModel() { return Build.MODEL; }

	public static String getLanguage() { return Locale.getDefault().getLanguage(); }

	public static String getUserLocation() { return Locale.getDefault().getCountry(); }

	/**
	 * Throws a NullPointerException while NewsFlash has no activity.
	 */
	private static Context context() {
		return NewsFlash.getActivity().getApplicationContext();
	}

	private static PackageInfo packageInfo() {
		try {
			return context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
		} catch (Exception e) {
			NewsFlash.log(NewsFlash.LOG_W, "DeviceInfo", "No package info: " + e.getMessage());
			return null;
		}
	}
}
