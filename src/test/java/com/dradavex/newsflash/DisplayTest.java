/*
 * Robolectric tests that load placements from the fixture's local server and drive the ad layouts
 * on screen: the scrolling ad list, the single-ad feature card, the full-screen card and the video
 * player. They check the texts and image sizes the views show, the report POSTs the server
 * receives, the URLs opened on clicks and the delegate callbacks recorded. They also check that
 * closing removes the layout and restores the requested orientation, in both portrait and
 * landscape.
 */
package com.dradavex.newsflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import com.dradavex.newsflash.layouts.FeatureViewLayout;
import com.dradavex.newsflash.layouts.ScrollViewSelectFeature;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class DisplayTest extends ServerFixture {

	/**
	 * Reads the text a view currently shows, looked up in the activity.
	 */
	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The width of the bitmap on screen shows that the cached file was decoded; the fixture images
	 * checked here are 64 and 16 pixels wide.
	 */
	private int imageWidth(int id) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Checks that the next activity started is a VIEW intent for that URL.
	 */
	private void assertOpened(String url) {
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(url, opened.getDataString());
	}

	/**
	 * Reports go out on a background task, so this polls until the count-th report has arrived and
	 * returns its form fields.
	 */
	private Map<String, String> awaitReport(int count) throws InterruptedException {
		waitFor(() -> server.received("/report").size() >= count);
		return server.received("/report").get(count - 1);
	}

	@Test
	public void adListShowsEveryAdAndMovesThroughThem() throws Exception {
		NewsFlash.setDataConsent(true);
		load("news_list", "load_images=true");
		NewsFlash.showNativeAdList("news_list");
		ListView list = activity.findViewById(R.id.scrollviewselectfeature_portrait_listView);
		// The list is filled asynchronously; the checked row then advances without input, first to
		// 1 and later to 2, and the details area follows it.
		waitFor(() -> list.getAdapter() != null && list.getCheckedItemPosition() == 1);
		assertTrue(got("onShowSucceeded NETWORK_SHOW"));
		// The header logo sits inside the list view itself.
		assertNotNull(list.findViewById(R.id.scrollview_headerlogo_image));
		assertEquals(4, list.getAdapter().getCount());
		TextView row = list.getAdapter().getView(3, null, list).findViewById(R.id.newsflash_ad_row_title);
		assertEquals("Launch Trailer", row.getText().toString());
		assertEquals(64, imageWidth(R.id.scrollviewselectfeature_portrait_mainImg));
		assertEquals("Every item in the shop at half price this week.", text(R.id.scrollviewselectfeature_portrait_description));
		assertEquals("Shop now", text(R.id.scrollviewselectfeature_portrait_actionBtn));

		waitFor(() -> list.getCheckedItemPosition() == 2);
		assertEquals("Play", text(R.id.scrollviewselectfeature_portrait_actionBtn));

		// Clicking a row shows that ad's details at once.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		assertEquals("Watch the trailer of the next chapter.", text(R.id.scrollviewselectfeature_portrait_description));

		// Closing removes the whole layout and sends the dismiss callback.
		activity.findViewById(R.id.scrollviewselectfeature_portrait_closeBtn).performClick();
		assertNull(activity.findViewById(R.id.scrollviewselectfeature_portrait_native));
		assertTrue(got("onDismissed NATIVEAD_DISMISS"));

		// An unknown placement name reports a show failure.
		NewsFlash.showNativeAdList("nothing");
		assertTrue(got("onShowFailed NETWORK_SHOW_FAILED"));
	}

	@Test
	public void aSingleAdShowsAsAFeatureCard() throws Exception {
		NewsFlash.setDataConsent(true);
		load("news_single", "load_images=true");
		// Taken as a baseline, so the later checks count only reports caused by showing and
		// clicking.
		int reports = server.received("/report").size();
		// A placement with a single ad is shown as a feature card rather than a list.
		NewsFlash.showNativeAdList("news_single");
		assertEquals("Weekly Digest", text(R.id.featureview_portrait_title));
		assertEquals("The week's news in one page.", text(R.id.featureview_portrait_description));
		assertEquals("Read", text(R.id.featureview_portrait_actionBtn));
		assertEquals(16, imageWidth(R.id.featureview_portrait_iconImg));
		assertEquals(64, imageWidth(R.id.featureview_portrait_mainImg));
		assertEquals("impression", awaitReport(reports + 1).get("action"));
		assertTrue(got("onShowSucceeded NETWORK_SHOW {\"id\""));

		// The action button reports a click, opens the ad's URL and closes the card.
		activity.findViewById(R.id.featureview_portrait_actionBtn).performClick();
		assertEquals("click", awaitReport(reports + 2).get("action"));
		assertOpened("https://news.example.com/digest");
		assertNull(activity.findViewById(R.id.featureview_portrait_native));
	}

	@Test
	public void aNativeCardShowsFullScreen() throws Exception {
		NewsFlash.setDataConsent(true);
		load("news_list", "load_images=true");
		NewsFlash.showNativeCard(NewsFlash.getNativeAd("news_list", 0));
		assertEquals(64, imageWidth(R.id.fullscreenview_portrait_mainImg));
		activity.findViewById(R.id.fullscreenview_portrait_actionBtn).performClick();
		assertOpened("https://shop.example.com/sale");
		assertNull(activity.findViewById(R.id.fullscreenview_portrait_native));

		NewsFlash.showNativeCard(NewsFlash.getNativeAd("news_list", 2));
		// The third ad's card leaves its action button unclickable.
		assertFalse(activity.findViewById(R.id.fullscreenview_portrait_actionBtn).isClickable());

		// A null ad fails with NewsFlash's own reason text.
		NewsFlash.showNativeCard(null);
		assertTrue(got("onShowFailed NETWORK_SHOW_FAILED {\"reason\":\"showNativeAd Call No Native Ads Found\"}"));
	}

	@Test
	public void aVideoAdPlaysItsUrlUntilClosed() throws Exception {
		NewsFlash.setDataConsent(true);
		load("news_list", "load_images=true");
		NewsFlash.showVideoAd(NewsFlash.getNativeAd("news_list", 2));
		WebView video = activity.findViewById(R.id.youtubeadplayer_portrait_video);
		// Robolectric's WebView shadow records the last URL loaded instead of playing it.
		assertEquals("https://video.example.com/trailer.mp4", shadowOf(video).getLastLoadedUrl());
		assertTrue(got("onShowSucceeded NETWORK_SHOW"));
		activity.findViewById(R.id.youtubeadplayer_portrait_closeBtn).performClick();
		assertNull(activity.findViewById(R.id.youtubeadplayer_portrait_native));
		assertTrue(got("onDismissed NATIVEAD_DISMISS"));

		// Ad 0 has no video URL, so YouTubeAdPlayer's reason is sent, while a null ad gets a
		// different reason from NewsFlash.
		NewsFlash.showVideoAd(NewsFlash.getNativeAd("news_list", 0));
		assertTrue(got("onShowFailed NETWORK_SHOW_FAILED {\"reason\":\"showPlayer: the ad has no video url\"}"));
		NewsFlash.showVideoAd(null);
		assertTrue(got("onShowFailed NETWORK_SHOW_FAILED {\"reason\":\"showVideoAd Call NativeAd was null\"}"));
	}

	@Test
	public void closingOutsideDebugModeStillRestoresTheOrientationAndDismisses() throws Exception {
		// A requested orientation other than portrait, so restoring it after closing is
		// observable.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		NewsFlash.setDataConsent(true);
		load("news_list", "load_images=true");
		// With debugEnabled false, the close button only skips its log line; called with null, the
		// list is expected to fill from the placement.
		new ScrollViewSelectFeature(activity, "news_list", delegate, false).setNativeAd(null);
		ListView list = activity.findViewById(R.id.scrollviewselectfeature_portrait_listView);
		waitFor(() -> list.getAdapter() != null);
		activity.findViewById(R.id.scrollviewselectfeature_portrait_closeBtn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		assertTrue(got("onDismissed NATIVEAD_DISMISS"));

		// The number of calls recorded so far, so the next check looks only at later callbacks.
		int dismissed = delegate.calls().size();
		new FeatureViewLayout(activity, "news_list", delegate, false).setNativeAd(NewsFlash.getNativeAd("news_list", 0));
		activity.findViewById(R.id.featureview_portrait_closeBtn).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		assertTrue(callsSince(dismissed).stream().anyMatch(call -> call.startsWith("onDismissed NATIVEAD_DISMISS")));
	}

	@Test
	@Config(qualifiers = "land")
	public void aCardInLandscapeUsesTheLandscapeLayoutAndRestoresTheOrientation() throws Exception {
		// Set before showing so the test can see the locked landscape value replaced by the saved
		// one on close.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		NewsFlash.setDataConsent(true);
		load("news_single", "load_images=true");
		NewsFlash.showNativeAdList("news_single");
		assertEquals("Weekly Digest", text(R.id.featureview_landscape_title));
		// While the card is shown, lockOrientation holds the activity in landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		activity.findViewById(R.id.featureview_landscape_closeBtn).performClick();
		assertNull(activity.findViewById(R.id.featureview_landscape_native));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
	}
}
