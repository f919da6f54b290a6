/*
 * Keeps one shared registry of placements, each filled with native ads whose images are downloaded
 * into a "newsflash" folder under the app's cache directory. init should run first so that
 * fetchImage writes into that folder. addNativeAd fetches both images on an AsyncTask's background
 * thread. Then, on the UI thread, it creates the placement on first use, appends the ad and
 * notifies NewsFlash. Readers go through the synchronized getPlacement, while ReportTask
 * separately POSTs form-encoded report parameters to a URL.
 */
package com.dradavex.newsflash;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the loaded placements and caches their ads' images as files in the app's cache folder.
 */
public class AdCache {
	/**
	 * Created eagerly when the class loads and shared by every caller through getInstance.
	 */
	private static final AdCache instance = new AdCache();

	/**
	 * Keyed by placement name and only touched while holding this object's lock, either in the
	 * synchronized methods or in the synchronized block of onPostExecute.
	 */
	private final HashMap<String, NativePlacement> placements = new HashMap<String, NativePlacement>();
	private File cacheDir;

	public static AdCache getInstance() { return instance; }

	/**
	 * Calling it again points at the same folder, since mkdirs does nothing when the folder
	 * already exists.
	 */
	public void init(Context context) {
		cacheDir = new File(context.getCacheDir(), "newsflash");
		cacheDir.mkdirs();
	}

	/**
	 * @return the placement, or null while it is not loaded
	 */
	public synchronized NativePlacement getPlacement(String placementName) {
		return placements.get(placementName);
	}

	public NativePlacement getAdList(String placementName) {
		return getPlacement(placementName);
	}

	/**
	 * Searches a copy of the placement's ads in order; returns null both for an unknown placement
	 * and for an ID that is not in it.
	 */
	public NativeAd findNativeAd(int id, String placementName) {
		NativePlacement placementData = getPlacement(placementName);
		if( placementData != null ) {
			for( NativeAd ad : placementData.getAds() ) {
				if( ad.getId() == id ) {
					return ad;
				}
			}
		}
		return null;
	}

	/**
	 * Downloads the ad's images off the UI thread, then adds the ad to its placement and calls
	 * NewsFlash.notifyImageDownloaded, or calls NewsFlash.notifyImageFailed without adding it.
	 * An empty URL is no image. An image already cached under the same checksum is not fetched
	 * again; "0" is no checksum.
	 */
	public void addNativeAd(final String placementName, final String title, final String body, final String mainImgUrl,
			final String iconImgUrl, final String callToAction, final HashMap<String, Object> extras, final String videoUrl,
			final String extraData, final String imgChecksum, final String iconChecksum) {
		// The ad is built in doInBackground and kept in this field for onPostExecute, which
		// AsyncTask runs on the UI thread; the returned string is null on success, otherwise the
		// error message.
		new AsyncTask<Void, Void, String>() {
			private NativeAd ad;

			@Override
			protected String doInBackground(Void... params) {
				try {
					// Both images must succeed: an exception from either one drops the whole ad
					// and leads to notifyImageFailed.
					String mainImage = fetchImage(placementName, mainImgUrl, imgChecksum);
					String iconImage = fetchImage(placementName, iconImgUrl, iconChecksum);
					ad = new NativeAd(placementName, title, body, callToAction, mainImage, iconImage, videoUrl, extraData, extras);
					return null;
				} catch (Exception e) {
					NewsFlash.log(NewsFlash.LOG_E, "AdCache", "Image download failed for " + placementName + ": " + e);
					return "Image download failed: " + e;
				}
			}

			@Override
			protected void onPostExecute(String error) {
				if( error != null ) {
					NewsFlash.notifyImageFailed(placementName, error);
					return;
				}
				// Uses the same lock as the synchronized methods, so readers never see the map
				// mid-update; the placement is created by the first ad that loads for it.
				synchronized (AdCache.this) {
					if( !placements.containsKey(placementName) ) {
						placements.put(placementName, new NativePlacement());
					}
					placements.get(placementName).addAd(ad);
				}
				NewsFlash.notifyImageDownloaded(placementName);
			}
		}.execute();
	}

	/**
	 * Returns the cached file's path, or an empty string for an empty URL, which is how an ad
	 * records that it has no image.
	 */
	private String fetchImage(String placementName, String url, String checksum) throws Exception {
		if( url.isEmpty() ) {
			return "";
		}
		boolean noChecksum = checksum.equals("0");
		// With a checksum the file is named placement_checksum, e.g. "news" and "ab12" give
		// news_ab12, so ads of one placement that share a checksum share one file; without one,
		// the name uses the URL's hash in hex.
		File file = new File(cacheDir, placementName + "_" + (noChecksum ? Integer.toHexString(url.hashCode()) : checksum));
		// A file named by checksum is reused when present, while a file named by URL hash is
		// downloaded again every time, replacing the old copy.
		if( noChecksum || !file.exists() ) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				connection.disconnect();
			}
		}
		return file.getPath();
	}

	/**
	 * Drops the placement's ads and their cached images.
	 */
	public synchronized void clearPlacement(String placementName) {
		// Only the files recorded by this placement's ads are deleted; other placements' images
		// stay.
		NativePlacement placementData = placements.remove(placementName);
		if( placementData != null ) {
			for( NativeAd ad : placementData.getAds() ) {
				new File(ad.getMainImage()).delete();
				new File(ad.getIconImage()).delete();
			}
		}
	}

	/**
	 * Drops every placement and every cached image.
	 */
	public synchronized void clearAll() {
		placements.clear();
		// Before init there is no folder, so only the map is cleared.
		File[] files = cacheDir == null ? null : cacheDir.listFiles();
		if( files != null ) {
			for( File file : files ) {
				file.delete();
			}
		}
	}

	/**
	 * POSTs the parameters it is given, form-encoded, to its URL.
	 */
	public static class ReportTask extends AsyncTask<HashMap<String, String>, Void, Void> {
		private final String url;

		public ReportTask(String url) {
			this.url = url;
		}

		@Override
		protected Void doInBackground(HashMap<String, String>... params) {
			HttpURLConnection connection = null;
			try {
				StringBuilder body = new StringBuilder();
				// Only the first map passed to execute is sent, in HashMap order; keys and values
				// are URL-encoded in UTF-8, e.g. {action=click} becomes action=click.
				for( Map.Entry<String, String> entry : params[0].entrySet() ) {
					if( body.length() > 0 ) {
						body.append('&');
					}
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.toString().getBytes("UTF-8"));
				}
				// Reading the response code waits for the server's reply; any failure is only
				// logged and nothing is retried.
				NewsFlash.log(NewsFlash.LOG_D, "AdCache", "Report sent with status " + connection.getResponseCode());
			} catch (Exception e) {
				NewsFlash.log(NewsFlash.LOG_E, "AdCache", "Report to " + url + " failed: " + e.getMessage());
			} finally {
				if( connection != null ) {
					connection.disconnect();
				}
			}
			return null;
		}
	}
}
