/*
 * Holds one placement's ads in load order, plus a ready flag. Ads are appended only from inside
 * the package; AdCache does this once an ad's images are fetched. Every list access is
 * synchronized on the placement, and getAds hands out copies, so callers can iterate while more
 * ads arrive. Image bytes are read back from the cached files by ad index, and the whole list can
 * be written out as a JSON array.
 */
package com.dradavex.newsflash;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The native ads of one placement, in the order they were loaded.
 */
public class NativePlacement {
	private final ArrayList<NativeAd> ads = new ArrayList<NativeAd>();
	/**
	 * Volatile rather than locked, so a value set on one thread is seen on another without
	 * synchronizing.
	 */
	private volatile boolean ready = false;

	/**
	 * An index out of range gives null instead of throwing.
	 */
	public synchronized NativeAd getNativeAd(int index) {
		if( index < 0 || index >= ads.size() ) {
			return null;
		}
		return ads.get(index);
	}

	public synchronized ArrayList<NativeAd> getAds() { return new ArrayList<NativeAd>(ads); }

	synchronized void addAd(NativeAd ad) { ads.add(ad); }

	public boolean isReady() { return ready; }

	public void setReady(boolean isReady) { ready = isReady; }

	public byte[] getMainImageData(int index) {
		NativeAd ad = getNativeAd(index);
		return ad == null ? null : readFile(ad.getMainImage());
	}

	public byte[] getIconImageData(int index) {
		NativeAd ad = getNativeAd(index);
		return ad == null ? null : readFile(ad.getIconImage());
	}

	/**
	 * @return the loaded ads as a JSON array string
	 */
	public String getPlacementJson() {
		JSONArray json = new JSONArray();
		// An ad that fails to serialize stops the loop; the ads added before it are still
		// returned.
		try {
			for( NativeAd ad : getAds() ) {
				json.put(ad.toJson());
			}
		} catch (Exception e) {
			NewsFlash.log(NewsFlash.LOG_E, "NativePlacement", "getPlacementJson: " + e.getMessage());
		}
		return json.toString();
	}

	/**
	 * Null for an ad with no image (empty path) or when the file cannot be read.
	 */
	private static byte[] readFile(String path) {
		try {
			return path.isEmpty() ? null : Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			NewsFlash.log(NewsFlash.LOG_E, "NativePlacement", "Unable to read image " + path + ": " + e.getMessage());
			return null;
		}
	}
}
