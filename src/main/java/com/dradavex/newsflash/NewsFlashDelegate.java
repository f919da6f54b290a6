package com.dradavex.newsflash;

import org.json.JSONObject;

/**
 * Implemented by the app and handed to NewsFlash.setDelegate to receive every NewsFlash callback.
 */
public interface NewsFlashDelegate {
	void onJsonDataDownloaded(String placementName);

	void onJsonDataFailed(String placementName, String error);

	void onImageDataDownloaded(String placementName, int index);

	void onImageDataFailed(String placementName, int index, String error);

	void onImageDataDownloadComplete(String placementName);

	void onShowSucceeded(String code, JSONObject extra);

	void onShowFailed(String code, JSONObject extra);

	void onDismissed(String code, JSONObject extra);

	void onHandleIntent(String intentUrl);
}
