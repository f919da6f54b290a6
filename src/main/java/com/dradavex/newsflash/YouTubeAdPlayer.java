/*
 * Shows an ad's video in a WebView layout added on top of the activity's decor view. The base
 * no-argument constructor takes NewsFlash's activity, placement and delegate and runs init, which
 * sets the resource prefix before any lookup. setNativeAd first checks the ad, then locks the
 * orientation and inflates and attaches the layout. It then loads the video URL and wires the
 * close button to restore the saved orientation. Last, it reports an impression and tells the
 * delegate the show succeeded.
 */
package com.dradavex.newsflash;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Plays NewsFlash.currentAd's video full screen over the activity, with a close button. The video
 * URL is played in Android's WebView.
 */
public class YouTubeAdPlayer extends NativeAdDisplayer {

	/**
	 * init has already run inside super(), so placementId is set before any resource lookup.
	 */
	public YouTubeAdPlayer() {
		super();
		setLogTag("YouTubeAdPlayer");
	}

	public void showPlayer() {
		setNativeAd(NewsFlash.currentAd);
	}

	@Override
	public void setNativeAd(NativeAd nativeAd) {
		if( hasShowErrors() ) return;

		// A null ad and an ad with an empty video URL both fail with the same reason, before the
		// orientation is touched.
		if( nativeAd == null || nativeAd.getVideoUrl().isEmpty() ) {
			JSONObject extra = new JSONObject();
			try {
				extra.put("reason", "showPlayer: the ad has no video url");
			} catch (Exception e) {
				NewsFlash.log(NewsFlash.LOG_E, logTag, "Error adding showFailed reason in showPlayer");
			}
			delegate.onShowFailed("NETWORK_SHOW_FAILED", extra);
			return;
		}

		// Names join placementId, orientation and part, e.g. in portrait the video view is
		// youtubeadplayer_portrait_video; getIdentifier gives 0 for a name that does not exist.
		int layoutId = resourceId("native", "layout");
		int rootViewId = resourceId("native", "id");
		int closeButtonId = resourceId("closeBtn", "id");
		int videoViewId = resourceId("video", "id");

		// Saved before locking so that the close button, and the inflation failure path below, can
		// put the activity back as it was.
		int orientation = activity.getRequestedOrientation();
		lockOrientation(activity);
		ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
		View player = inflateLayout(layoutId, rootView);
		// On failure only the orientation is restored, and nothing further happens.
		if( player == null ) {
			activity.setRequestedOrientation(orientation);
			return;
		}
		rootView.addView(player);
		WebView video = (WebView) activity.findViewById(videoViewId);
		// Enabled before loadUrl so the page loads with scripts allowed.
		video.getSettings().setJavaScriptEnabled(true);
		video.loadUrl(nativeAd.getVideoUrl());
		setCloseButton(closeButtonId, rootViewId, debugEnabled, orientation, nativeAd);

		// Reported only after the player is attached and the close button is wired.
		NewsFlash.reportNativeAdImpression(nativeAd.getId(), nativeAd.getImpressionData());
		JSONObject extra = new JSONObject();
		try {
			extra.put("id", String.valueOf(nativeAd.getId()));
		} catch (Exception e) {
			NewsFlash.log(NewsFlash.LOG_E, logTag, "Error adding show reason in showPlayer");
		}
		delegate.onShowSucceeded("NETWORK_SHOW", extra);
	}

	@Override
	public void init() {
		// Prefix of every resource name looked up in setNativeAd.
		placementId = "youtubeadplayer";
	}

	/**
	 * Looks up the joined name in the app's own package, using the orientation current at the time
	 * of the call.
	 */
	private int resourceId(String part, String type) {
		return activity.getApplicationContext().getResources().getIdentifier(placementId + "_" + getOrientationName(activity) + "_" + part, type, activity.getApplicationContext().getPackageName());
	}
}
